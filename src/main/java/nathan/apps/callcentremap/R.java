package nathan.apps.callcentremap;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int TextView01=0x7f070013;
        public static final int backButton=0x7f070019;
        public static final int bugButton=0x7f070007;
        public static final int bugDescTb=0x7f070006;
        public static final int callButton=0x7f070018;
        public static final int child1Dtmf=0x7f070016;
        public static final int child1layout=0x7f07000f;
        public static final int child2Dtmf=0x7f070017;
        public static final int child2layout=0x7f070010;
        public static final int companyLoading=0x7f07000d;
        public static final int companyNameTb=0x7f070002;
        public static final int companySpinner=0x7f07000c;
        public static final int editBackButton=0x7f070008;
        public static final int editButton=0x7f07001c;
        public static final int linearLayout1=0x7f07000b;
        public static final int linearLayout2=0x7f070011;
        public static final int loadingBar=0x7f070009;
        public static final int mainButton=0x7f07001b;
        public static final int muteTb=0x7f07001d;
        public static final int numberLayout=0x7f070012;
        public static final int requestButton=0x7f070003;
        public static final int textView1=0x7f070001;
        public static final int textView2=0x7f070004;
        public static final int textView3=0x7f070005;
        public static final int rootDtmf=0x7f070015;
        public static final int rootEditLayout=0x7f070000;
        public static final int rootLayout=0x7f07000e;
        public static final int rootMainLayout=0x7f07000a;
        public static final int rootNumber=0x7f070014;
        public static final int rootSelectionLayout=0x7f07001a;
    }
    public static final class layout {
        public static final int edit=0x7f030000;
        public static final int loading=0x7f030001;
        public static final int main=0x7f030002;
        public static final int multiline_spinner_dropdown_item=0x7f030003;
        public static final int selection=0x7f030004;
    }
    public static final class raw {
        public static final int backgroundmusic=0x7f040000;
        public static final int billing=0x7f040001;
        public static final int routingcomplete=0x7f040002;
    }
    public static final class string {
        public static final int app_name=0x7f050006;
        public static final int backButton_text=0x7f05000b;
        public static final int blank=0x7f050005;
        public static final int bug_button=0x7f050012;
        public static final int bug_text=0x7f050013;
        public static final int callButton_text=0x7f05000a;
        public static final int choose_company=0x7f05000c;
        public static final int company_text=0x7f050007;
        public static final int div_text=0x7f05000d;
        public static final int editButton=0x7f050001;
        public static final int final_number=0x7f050008;
        public static final int loading_text=0x7f050004;
        public static final int mainButton=0x7f050000;
        public static final int mute_text=0x7f050003;
        public static final int numberString=0x7f050002;
        public static final int number_text=0x7f050009;
        public static final int request_button=0x7f050011;
        public static final int request_text=0x7f050010;
        public static final int sub_div1_text=0x7f05000e;
        public static final int sub_div2_text=0x7f05000f;
    }
    public static final class style {
        public static final int size=0x7f060000;
    }
}
