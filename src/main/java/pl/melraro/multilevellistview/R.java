package pl.melraro.multilevellistview;

public final class R {
    private R() {}
    
    public static final class attr {
        
        public static final int alwaysExtended = 0x7f04002d;
        public static final int list = 0x7f040245;
        public static final int nestType = 0x7f040270;

        private attr() {}
    }
    
    public static final class string {
        
        public static final int app_name = 0x7f1005c1;

        private string() {}
    }
    
    public static final class id {
        
        public static final int multiple = 0x7f0904d9;
        public static final int single = 0x7f0906fc;

        private id() {}
    }
    
    public static final class styleable {
        
        public static final int[] MultiLevelListView;
        
        public static final int MultiLevelListView_alwaysExtended = 0;
        public static final int MultiLevelListView_list = 1;
        public static final int MultiLevelListView_nestType = 2;
        
        static {
            MultiLevelListView = new int[] {
                attr.alwaysExtended, attr.list, attr.nestType
            };
        }

        private styleable() {}
    }
}
