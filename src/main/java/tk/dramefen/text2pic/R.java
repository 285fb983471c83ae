package tk.dramefen.text2pic;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int button_load_file=0x7f06000a;
        public static final int button_preview=0x7f060008;
        public static final int button_save=0x7f060009;
        public static final int button_save_file=0x7f06000b;
        public static final int container=0x7f060011;
        public static final int editor_bg_color=0x7f06000c;
        public static final int editor_line_offset=0x7f060002;
        public static final int editor_pic_height=0x7f060006;
        public static final int editor_pic_name=0x7f06000f;
        public static final int editor_pic_quality=0x7f06000e;
        public static final int editor_pic_width=0x7f060004;
        public static final int editor_text=0x7f060010;
        public static final int editor_text_color=0x7f060007;
        public static final int editor_text_size=0x7f060003;
        public static final int editor_text_space=0x7f060005;
        public static final int editor_x_offset=0x7f060000;
        public static final int editor_y_offset=0x7f060001;
        public static final int spinner_pic_format=0x7f06000d;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int bg_color=0x7f04000c;
        public static final int button_load_file=0x7f04000f;
        public static final int button_preview=0x7f04000d;
        public static final int button_save=0x7f04000e;
        public static final int button_save_file=0x7f040010;
        public static final int editor_hint=0x7f040011;
        public static final int failed=0x7f040014;
        public static final int line_offset=0x7f040003;
        public static final int no_file=0x7f040015;
        public static final int pic_format=0x7f040009;
        public static final int pic_height=0x7f040007;
        public static final int pic_name=0x7f04000b;
        public static final int pic_quality=0x7f04000a;
        public static final int pic_width=0x7f040008;
        public static final int success=0x7f040013;
        public static final int text_color=0x7f040006;
        public static final int text_size=0x7f040004;
        public static final int text_space=0x7f040005;
        public static final int waitiing=0x7f040012;
        public static final int x_offset=0x7f040001;
        public static final int y_offset=0x7f040002;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
