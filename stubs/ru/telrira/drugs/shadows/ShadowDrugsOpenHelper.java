// Stand-in for native-lib (libnative-lib.so), the JNI library of DrugsOpenHelper, under Robolectric: a shadow named
// in src/test/resources/robolectric.properties. Its stringFromJNI attaches the copied drugs file as schema d and the
// prices file as schema plaintext on the helper's own connection, which is what DrugDatabase's SQL reads. No key is
// used here; DrugDatabase's key placeholders stay as they are and the SQLCipher stand-in applies none.
package ru.telrira.drugs.shadows;

import net.sqlcipher.database.SQLiteDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import ru.telrira.drugs.datamodel.drugsdb.DrugsOpenHelper;

@Implements(DrugsOpenHelper.class)
public class ShadowDrugsOpenHelper {

    @RealObject
    private DrugsOpenHelper realHelper;

    @Implementation
    public String stringFromJNI(String drugs_path, String prices_path) {
        SQLiteDatabase db = realHelper.getWritableDatabase("");
        db.execSQL("ATTACH DATABASE ? AS d", new Object[]{drugs_path});
        db.execSQL("ATTACH DATABASE ? AS plaintext", new Object[]{prices_path});
        return "";
    }
}
