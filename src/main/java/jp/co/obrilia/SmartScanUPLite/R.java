package jp.co.obrilia.SmartScanUPLite;

public final class R {
    public static final class array {
        public static final int color_name_list=0x7f050000;
        public static final int color_value_list=0x7f050001;
        public static final int printer_select_name_list=0x7f050002;
        public static final int printer_select_value_list=0x7f050003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int off=0x7f020001;
        public static final int on=0x7f020002;
    }
    public static final class id {
        public static final int Button01=0x7f070007;
        public static final int Button02=0x7f070008;
        public static final int Button03=0x7f070009;
        public static final int EditText01=0x7f070003;
        public static final int EditText02=0x7f070004;
        public static final int RelativeLayout01=0x7f070001;
        public static final int TextView01=0x7f070002;
        public static final int TextView02=0x7f070005;
        public static final int list=0x7f070000;
        public static final int listview=0x7f070006;
    }
    public static final class layout {
        public static final int data_edit=0x7f030000;
        public static final int edit_title=0x7f030001;
        public static final int list=0x7f030002;
        public static final int main=0x7f030003;
        public static final int rowdata=0x7f030004;
        public static final int suffix_all_title=0x7f030005;
        public static final int suffix_code_title=0x7f030006;
        public static final int suffix_select_title=0x7f030007;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int app_ver_copyright=0x7f060003;
        public static final int hello=0x7f060000;
        public static final int preference_aboutime_menu=0x7f060002;
    }
    public static final class xml {
        public static final int option=0x7f040000;
        public static final int setting=0x7f040001;
    }
}
