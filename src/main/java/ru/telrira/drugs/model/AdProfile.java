/*
 * Plain data holder for one ad's display settings (texts, colors, line limits, button, image and
 * target URL), held in public fields.
 */
package ru.telrira.drugs.model;

public class AdProfile {

        public String profile_id;
        public String headline;
        public String headline_color;
        /**
         * Defaults to -1 unless set. description_max_lines uses the same default.
         */
        public int headline_max_lines = -1;
        public String description;
        public String description_color;
        public int description_max_lines = -1;
        public String button_text;
        public String button_color;
        public String button_description;
        public String image;
        public String final_url;
        public String background_color;



}
