/*
 * Turns a push data map into display fields: the constructor picks title and body by which keys
 * are present, strips double quotes, and parses an optional version code. getType then classifies
 * the message by its message_id alone. InstructionCache groups messages by that type code and
 * matches instruction messages by instructionsKey.
 */
package app.notify;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import ru.telrira.drugs.lite.R;

public class PushMessage {

    /**
     * Type codes are boxed Integers that getType returns and InstructionCache uses as map keys, so
     * compare them with equals.
     */
    public static final Integer TYPE_UNKNOWN = 1;

    public static final Integer TYPE_VERSION_INFO = 2;
    public static final Integer TYPE_SERVICE_MESSAGE = 3;
    public static final Integer TYPE_INSTRUCTION_ADDED = 4;
    public static final Integer TYPE_PDF_INSTRUCTION_ADDED = 5;
    public static final Integer TYPE_RESERVED = 6;

    public Map<String, String> data;

    public String messageId;
    public String title;
    public String body;
    public String drugId = "";
    public String instructionsKey = "";
    public int priority = 0;
    public int versionCode = -1;

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    /**
     * data must be non-null, since every field is read from it. Branch order matters: a map
     * containing whats_new_en or message_en takes those branches even when message_id names an
     * instruction, which leaves drugId and instructionsKey empty.
     */
    public PushMessage(Context context, Map<String, String> data) {
        this.data = data;
        // get message_id
        this.messageId = this.data.get("message_id");

        if (this.data.containsKey("whats_new_en")) {
            // get title for specific event
            this.title = context.getString(R.string.new_version_available);
            // get the body
            this.body = this.data.get("message_en");

        } else if (this.data.containsKey("message_en")) {
            // get title for specific event
            this.title = this.data.get("message_en");
            // get the body
            this.body = "";


        } else if ("instruction_added".equals(this.messageId)) {
            // Map.get returns null for a missing key, which replaces the empty-string defaults.
            this.title = this.data.get("drug_name");
            this.body = this.data.get("form_name");
            this.drugId = this.data.get("drug_id");
            this.instructionsKey = this.data.get("instructions_v1_key");

        } else if ("pdf_instruction_added".equals(this.messageId)) {

            this.title = this.data.get("drug_name");
            this.body = this.data.get("form_name");
            this.drugId = this.data.get("drug_id");
            this.instructionsKey = this.data.get("instructions_v1_key");

        }

        if (!TextUtils.isEmpty(this.title)) {
            this.title = this.title.replace("\"", "");
        }

        if (!TextUtils.isEmpty(this.body)) {
            this.body = this.body.replace("\"", "");
        }

        if (this.data.containsKey("version_code")) {
            String versionCode = this.data.get("version_code");
            if (!TextUtils.isEmpty(versionCode)) {
                // Quotes are stripped before parsing, so "\"120\"" becomes 120; text that fails to
                // parse is caught and versionCode stays -1.
                versionCode = versionCode.replace("\"", "");
                try {
                    this.versionCode = Integer.parseInt(versionCode);
                } catch (Exception ex) {
                    // no data
                }
            }
        }

    }

    /**
     * A null or unlisted messageId gives TYPE_UNKNOWN, which onMessageReceived drops.
     */
    public Integer getType() {
        if ("version_info".equals(this.messageId)) {
            return TYPE_VERSION_INFO;
        }

        // добавлена новая инструкция
        if ("instruction_added".equals(this.messageId)) {
            return TYPE_INSTRUCTION_ADDED;
        }

        // добавлена новая PDF-инструкция
        if ("pdf_instruction_added".equals(this.messageId)) {
            return TYPE_PDF_INSTRUCTION_ADDED;
        }

        if ("service_message".equals(this.messageId)) {
            return TYPE_SERVICE_MESSAGE;
        }

        return TYPE_UNKNOWN;
    }


}
