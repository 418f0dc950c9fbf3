package com.torlevo;

public final class R {
    
    private R() {}
    
    public static final class color {
        private color() {}
        
        public static int primary = 2131034875;
        public static int primary_dark = 2131034876;
        public static int accent = 2131034137;
        public static int text_on_dark = 2131034900;
        public static int error = 2131034211;
        public static int info = 2131034221;
        public static int warning = 2131034905;
        public static int success = 2131034892;
        public static int background = 2131034142;
        public static int background_dark = 2131034143;
        public static int text_primary = 2131034901;
        public static int text_secondary = 2131034902;
        public static int text_hint = 2131034899;
        public static int divider = 2131034210;
        public static int black = 2131034148;
        public static int white = 2131034906;
        public static int button_primary = 2131034157;
        public static int button_secondary = 2131034158;
        public static int button_text = 2131034159;
        public static int button_text_secondary = 2131034160;
        public static int card_background = 2131034163;
        public static int primary_light = 2131034879;
        public static int gray_dark = 2131034216;
        public static int gray_light = 2131034217;
        public static int gray_medium = 2131034218;
    }
    
    public static final class drawable {
        private drawable() {}
        
        public static int atl_pay_logo = 2131165303;
        public static int badge_background = 2131165306;
        public static int bottom_glow = 2131165307;
        public static int btn_cancel_background = 2131165308;
        public static int circle_indicator = 2131165317;
        public static int corner_bracket = 2131165318;
        public static int distance_bar_background = 2131165324;
        public static int distance_marker = 2131165325;
        public static int distance_zone_close = 2131165326;
        public static int distance_zone_far = 2131165327;
        public static int distance_zone_optimal = 2131165328;
        public static int grid_pattern = 2131165329;
        public static int ic_arrow_direction = 2131165331;
        public static int ic_arrow_up = 2131165332;
        public static int ic_arrow_up_animated = 2131165333;
        public static int ic_back = 2131165334;
        public static int ic_check_circle = 2131165341;
        public static int ic_chevron_up = 2131165342;
        public static int ic_close = 2131165345;
        public static int ic_error_circle = 2131165346;
        public static int ic_hand = 2131165347;
        public static int ic_hand_green = 2131165348;
        public static int ic_hand_red = 2131165349;
        public static int ic_hand_scan = 2131165350;
        public static int ic_history = 2131165351;
        public static int ic_payment = 2131165360;
        public static int ic_person_add = 2131165361;
        public static int ic_settings = 2131165363;
        public static int progress_dot_active = 2131165436;
        public static int progress_dot_complete = 2131165437;
        public static int progress_dot_inactive = 2131165438;
        public static int scan_line_gradient = 2131165439;
        public static int scanner_frame = 2131165440;
        public static int status_dot_connected = 2131165441;
        public static int status_dot_disconnected = 2131165442;
    }
    
    public static final class id {
        private id() {}
        
        public static int amountSection = 2131230796;
        public static int bottomSection = 2131230815;
        public static int btnAddMerchant = 2131230820;
        public static int btnAuthenticatePay = 2131230821;
        public static int btnBack = 2131230822;
        public static int btnCancel = 2131230823;
        public static int btnCancelPayment = 2131230824;
        public static int btnClearAllData = 2131230825;
        public static int btnClearHistory = 2131230826;
        public static int btnConfigureNode = 2131230827;
        public static int btnConfigureServer = 2131230828;
        public static int btnConfirmPayment = 2131230829;
        public static int btnDelete = 2131230830;
        public static int btnDetails = 2131230831;
        public static int btnDismissError = 2131230832;
        public static int btnDone = 2131230833;
        public static int btnEditMainNet = 2131230834;
        public static int btnEditPrivateNet = 2131230835;
        public static int btnEditTestNet = 2131230836;
        public static int btnHistory = 2131230837;
        public static int btnManageMerchants = 2131230838;
        public static int btnPay = 2131230839;
        public static int btnReconnectDevice = 2131230840;
        public static int btnRegister = 2131230841;
        public static int btnRetry = 2131230842;
        public static int btnSelectNetwork = 2131230843;
        public static int btnSetActive = 2131230844;
        public static int btnSettings = 2131230845;
        public static int btnStartScan = 2131230846;
        public static int btnViewExplorer = 2131230847;
        public static int btnViewUsers = 2131230848;
        public static int buttonsContainer = 2131230850;
        public static int cardConfirmation = 2131230854;
        public static int cardCurrentNetwork = 2131230855;
        public static int cardDeviceStatus = 2131230856;
        public static int cardError = 2131230857;
        public static int cardFailure = 2131230858;
        public static int cardMainNet = 2131230859;
        public static int cardPalmScan = 2131230860;
        public static int cardPrivateNet = 2131230861;
        public static int cardSuccess = 2131230862;
        public static int cardTestNet = 2131230863;
        public static int cardUserInfo = 2131230864;
        public static int etAmount = 2131230942;
        public static int etApiToken = 2131230943;
        public static int etExplorerUrl = 2131230944;
        public static int etFullName = 2131230945;
        public static int etMerchantAddress = 2131230946;
        public static int etMerchantName = 2131230947;
        public static int etNodePort = 2131230948;
        public static int etNodeUrl = 2131230949;
        public static int etPhone = 2131230950;
        public static int etUserId = 2131230951;
        public static int handContainer = 2131230980;
        public static int ivArrowLeft = 2131231002;
        public static int ivArrowRight = 2131231003;
        public static int ivHandIcon = 2131231004;
        public static int ivLogo = 2131231005;
        public static int ivPalmIcon = 2131231006;
        public static int ivQrCode = 2131231007;
        public static int layoutFailure = 2131231012;
        public static int layoutSuccess = 2131231013;
        public static int loadingOverlay = 2131231022;
        public static int merchantSection = 2131231049;
        public static int progressBar = 2131231137;
        public static int rbMainNet = 2131231142;
        public static int rbPrivateNet = 2131231143;
        public static int rbTestNet = 2131231144;
        public static int recyclerView = 2131231146;
        public static int rgNetworkType = 2131231149;
        public static int scanLine = 2131231160;
        public static int sensorIndicator = 2131231180;
        public static int switchCloudMode = 2131231219;
        public static int tilExplorerUrl = 2131231250;
        public static int tilFullName = 2131231251;
        public static int tilPhone = 2131231252;
        public static int tilUserId = 2131231253;
        public static int toolbar = 2131231259;
        public static int tvActiveMerchant = 2131231271;
        public static int tvAmount = 2131231272;
        public static int tvCloudModeStatus = 2131231273;
        public static int tvConfirmAmount = 2131231274;
        public static int tvConfirmFromUser = 2131231275;
        public static int tvConfirmToMerchant = 2131231276;
        public static int tvCurrentNetworkType = 2131231277;
        public static int tvDate = 2131231278;
        public static int tvDeviceStatus = 2131231279;
        public static int tvEmpty = 2131231280;
        public static int tvErrorMessage = 2131231281;
        public static int tvExplorerHint = 2131231282;
        public static int tvFailureMessage = 2131231283;
        public static int tvInstructions = 2131231284;
        public static int tvLoadingMessage = 2131231285;
        public static int tvMainNetUrl = 2131231286;
        public static int tvMerchant = 2131231287;
        public static int tvMerchantAddress = 2131231288;
        public static int tvMerchantCount = 2131231289;
        public static int tvMerchantName = 2131231290;
        public static int tvMnemonic = 2131231291;
        public static int tvNetworkBadge = 2131231292;
        public static int tvNodeUrl = 2131231293;
        public static int tvPrivateNetUrl = 2131231294;
        public static int tvProgress = 2131231295;
        public static int tvScanCount = 2131231296;
        public static int tvStatus = 2131231297;
        public static int tvSubtitle = 2131231298;
        public static int tvSuccessAmount = 2131231299;
        public static int tvSuccessMerchant = 2131231300;
        public static int tvSuccessTxId = 2131231301;
        public static int tvTestNetUrl = 2131231302;
        public static int tvTitle = 2131231303;
        public static int tvTo = 2131231304;
        public static int tvTransactionCount = 2131231305;
        public static int tvTxId = 2131231306;
        public static int tvUserCount = 2131231307;
        public static int tvUserName = 2131231308;
        public static int tvUserPhone = 2131231309;
        public static int tvUserWallet = 2131231310;
        public static int tvVersion = 2131231311;
        public static int tvWalletAddress = 2131231312;
        public static int viewNetworkIndicator = 2131231319;
    }
    
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427357;
        public static int activity_register = 2131427362;
        public static int activity_user_list = 2131427364;
        public static int activity_payment = 2131427360;
        public static int activity_history = 2131427356;
        public static int item_transaction = 2131427388;
        public static int activity_settings = 2131427363;
        public static int activity_merchant_list = 2131427358;
        public static int activity_palm_scan = 2131427359;
        public static int dialog_add_merchant = 2131427382;
        public static int item_user = 2131427389;
        public static int activity_wallet_display = 2131427365;
        public static int dialog_network_selection = 2131427383;
        public static int dialog_node_config = 2131427384;
        public static int item_merchant = 2131427387;
        public static int activity_payment_result = 2131427361;
    }
    
    public static final class string {
        private string() {}
        
        public static int app_name = 2131755036;
        public static int welcome_title = 2131755253;
        public static int welcome_subtitle = 2131755252;
        public static int btn_register = 2131755051;
        public static int btn_authenticate_pay = 2131755044;
        public static int btn_settings = 2131755054;
        public static int btn_history = 2131755048;
        public static int btn_scan_qr = 2131755053;
        public static int btn_pay = 2131755050;
        public static int btn_start_registration = 2131755055;
        public static int register_title = 2131755227;
        public static int register_subtitle = 2131755225;
        public static int register_full_name = 2131755218;
        public static int register_full_name_hint = 2131755219;
        public static int register_user_id = 2131755228;
        public static int register_user_id_hint = 2131755229;
        public static int register_phone = 2131755221;
        public static int register_phone_hint = 2131755222;
        public static int register_instruction = 2131755220;
        public static int register_wallet_created = 2131755230;
        public static int register_save_mnemonic = 2131755224;
        public static int register_progress = 2131755223;
        public static int payment_title = 2131755213;
        public static int payment_merchant = 2131755207;
        public static int payment_merchant_hint = 2131755208;
        public static int payment_amount = 2131755202;
        public static int payment_amount_hint = 2131755203;
        public static int payment_confirmation = 2131755205;
        public static int payment_processing = 2131755211;
        public static int payment_note = 2131755209;
        public static int payment_note_hint = 2131755210;
        public static int history_title = 2131755092;
        public static int settings_title = 2131755245;
        public static int btn_ok = 2131755049;
        public static int btn_cancel = 2131755045;
        public static int btn_close = 2131755046;
        public static int error_user_not_found = 2131755083;
        public static int error_user_exists = 2131755082;
        public static int error_authentication_failed = 2131755075;
        public static int error_network = 2131755080;
        public static int error_invalid_address = 2131755078;
        public static int error_invalid_amount = 2131755079;
        public static int error_insufficient_funds = 2131755077;
        public static int error_unknown = 2131755081;
        public static int loading = 2131755096;
        public static int please_wait = 2131755215;
        public static int btn_retry = 2131755052;
        public static int btn_confirm = 2131755047;
        public static int settings_device = 2131755236;
        public static int settings_server = 2131755243;
        public static int settings_network = 2131755241;
        public static int settings_version = 2131755246;
        public static int settings_about = 2131755235;
        public static int settings_firmware = 2131755239;
        public static int settings_sdk = 2131755242;
        public static int settings_testnet = 2131755244;
        public static int settings_mainnet = 2131755240;
        public static int device_connected = 2131755068;
        public static int device_disconnected = 2131755070;
        public static int device_connecting = 2131755069;
        public static int device_error = 2131755071;
        public static int device_init_failed = 2131755072;
        public static int settings_device_connected = 2131755237;
        public static int settings_device_disconnected = 2131755238;
        public static int payment_success = 2131755212;
        public static int payment_failed = 2131755206;
        public static int payment_authenticating = 2131755204;
        public static int history_date = 2131755089;
        public static int history_amount = 2131755088;
        public static int history_status = 2131755091;
        public static int history_empty = 2131755090;
        public static int history_tx_id = 2131755093;
        public static int payment_tx_id = 2131755214;
        public static int register_success = 2131755226;
        public static int register_failed = 2131755217;
    }
    
    public static final class style {
        private style() {}
        
        public static int Theme_TorleVo = 2131821075;
        public static int Button_Primary = 2131820831;
        public static int Button_Secondary = 2131820832;
        public static int Card = 2131820833;
        public static int TextInputLayout = 2131821074;
        public static int Text = 2131820950;
        public static int Text_Title = 2131820953;
        public static int Text_Subtitle = 2131820952;
        public static int Text_Body = 2131820951;
    }
    
    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    
    public static final class xml {
        private xml() {}
        
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int device_filter = 2131951618;
    }
    
    public static final class raw {
        private raw() {}
        
        public static int beep = 2131689472;
        public static int success = 2131689474;
        public static int license = 2131689473;
    }
}
