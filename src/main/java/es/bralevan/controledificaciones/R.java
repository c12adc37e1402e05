package es.bralevan.controledificaciones;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static final int slide_in_left = 2130771982;
        public static final int slide_in_right = 2130771983;
        public static final int slide_out_left = 2130771984;
        public static final int slide_out_right = 2130771985;
    }

    public static final class animator {
        private animator() {}

        public static final int slide_in_left = 2130837504;
        public static final int slide_in_right = 2130837505;
        public static final int slide_out_left = 2130837506;
        public static final int slide_out_right = 2130837507;
    }

    public static final class attr {
        private attr() {}

        public static final int click_remove_id = 2130903132;
        public static final int collapsed_height = 2130903138;
        public static final int drag_enabled = 2130903179;
        public static final int drag_handle_id = 2130903180;
        public static final int drag_scroll_start = 2130903181;
        public static final int drag_start_mode = 2130903182;
        public static final int drop_animation_duration = 2130903186;
        public static final int fling_handle_id = 2130903199;
        public static final int float_alpha = 2130903200;
        public static final int float_background_color = 2130903201;
        public static final int max_drag_scroll_speed = 2130903323;
        public static final int remove_animation_duration = 2130903354;
        public static final int remove_enabled = 2130903355;
        public static final int remove_mode = 2130903356;
        public static final int slide_shuffle_speed = 2130903380;
        public static final int sort_enabled = 2130903382;
        public static final int track_drag_sort = 2130903444;
        public static final int use_default_controller = 2130903472;
    }

    public static final class color {
        private color() {}

        public static final int colorAccent = 2131034160;
        public static final int colorAmarillo = 2131034161;
        public static final int colorBlanco = 2131034162;
        public static final int colorGrisClaro = 2131034163;
        public static final int colorGrisOscuro = 2131034164;
        public static final int colorNaranja = 2131034165;
        public static final int colorNegro = 2131034166;
        public static final int colorPrimary = 2131034167;
        public static final int colorPrimaryDark = 2131034168;
        public static final int colorRojo = 2131034169;
        public static final int colorTransparente = 2131034170;
        public static final int red = 2131034226;
        public static final int redtheme_color = 2131034227;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 2131099723;
        public static final int activity_vertical_margin = 2131099724;
    }

    public static final class drawable {
        private drawable() {}

        public static final int alert_button = 2131165269;
        public static final int blueroundrect = 2131165270;
        public static final int formato_0 = 2131165291;
        public static final int formato_1 = 2131165292;
        public static final int formato_2 = 2131165293;
        public static final int ic_arrow_right_up = 2131165296;
        public static final int ic_discard_s = 2131165297;
        public static final int ic_greensmallmappost = 2131165298;
        public static final int ic_launcher_background = 2131165299;
        public static final int ic_launcher_foreground = 2131165300;
        public static final int ic_location_on = 2131165301;
        public static final int ic_redsmallmappost = 2131165303;
        public static final int ic_shortcut_delete_forever = 2131165304;
        public static final int ic_target = 2131165305;
        public static final int logo = 2131165306;
        public static final int pinkrect = 2131165319;
        public static final int redroundrect = 2131165322;
        public static final int redtheme_btn_default_disabled_focused_holo_light = 2131165323;
        public static final int redtheme_btn_default_disabled_holo_light = 2131165324;
        public static final int redtheme_btn_default_focused_holo_light = 2131165325;
        public static final int redtheme_btn_default_holo_light = 2131165326;
        public static final int redtheme_btn_default_normal_holo_light = 2131165327;
        public static final int redtheme_btn_default_pressed_holo_light = 2131165328;
        public static final int redtheme_progress_bg_holo_light = 2131165329;
        public static final int redtheme_progress_horizontal_holo_light = 2131165330;
        public static final int redtheme_progress_indeterminate_horizontal_holo_light = 2131165331;
        public static final int redtheme_progress_primary_holo_light = 2131165332;
        public static final int redtheme_progress_secondary_holo_light = 2131165333;
        public static final int selbutton = 2131165334;
        public static final int splash_dw = 2131165335;
        public static final int splash_landscape = 2131165336;
    }

    public static final class id {
        private id() {}

        public static final int ImageView01 = 2131230723;
        public static final int View03 = 2131230727;
        public static final int btAceptar = 2131230798;
        public static final int btnAceptar = 2131230799;
        public static final int btnAcercaDe = 2131230800;
        public static final int btnAgentes = 2131230801;
        public static final int btnAlerta = 2131230802;
        public static final int btnBaseDatos = 2131230803;
        public static final int btnCancelar = 2131230804;
        public static final int btnCapitulo = 2131230805;
        public static final int btnChecks = 2131230806;
        public static final int btnComprar = 2131230807;
        public static final int btnCondiciones = 2131230808;
        public static final int btnConsume = 2131230809;
        public static final int btnContinuar = 2131230810;
        public static final int btnContinue = 2131230811;
        public static final int btnCuenta = 2131230812;
        public static final int btnDelete = 2131230813;
        public static final int btnDocumentos = 2131230814;
        public static final int btnDropbox = 2131230815;
        public static final int btnForgot = 2131230816;
        public static final int btnFotos = 2131230817;
        public static final int btnGenerarInforme = 2131230818;
        public static final int btnImportar = 2131230819;
        public static final int btnInformes = 2131230820;
        public static final int btnLogin = 2131230821;
        public static final int btnNotasVoz = 2131230822;
        public static final int btnNotificaciones = 2131230823;
        public static final int btnObras = 2131230824;
        public static final int btnRecepcion = 2131230825;
        public static final int btnRecord = 2131230826;
        public static final int btnRegister = 2131230827;
        public static final int btnSeguimiento = 2131230828;
        public static final int btnTienda = 2131230829;
        public static final int calidad = 2131230831;
        public static final int camara = 2131230832;
        public static final int camera_gui = 2131230833;
        public static final int camera_gui_bar = 2131230834;
        public static final int center = 2131230836;
        public static final int clickRemove = 2131230842;
        public static final int content = 2131230846;
        public static final int detail = 2131230853;
        public static final int done = 2131230858;
        public static final int edFecha = 2131230859;
        public static final int edNotas = 2131230860;
        public static final int edit = 2131230861;
        public static final int editLine = 2131230862;
        public static final int edtCargo = 2131230864;
        public static final int edtDireccion = 2131230865;
        public static final int edtEmail = 2131230866;
        public static final int edtEmpresa = 2131230867;
        public static final int edtInfo = 2131230868;
        public static final int edtNombre = 2131230869;
        public static final int edtNotas = 2131230870;
        public static final int edtTelefono = 2131230871;
        public static final int email = 2131230872;
        public static final int empresa = 2131230873;
        public static final int ensayos = 2131230876;
        public static final int etApellidos = 2131230877;
        public static final int etCode = 2131230878;
        public static final int etDNI = 2131230879;
        public static final int etEmail = 2131230880;
        public static final int etNombre = 2131230881;
        public static final int etNotas = 2131230882;
        public static final int etPassword = 2131230883;
        public static final int etPassword2 = 2131230884;
        public static final int etSubtitle = 2131230885;
        public static final int etTitulo = 2131230886;
        public static final int flingRemove = 2131230892;
        public static final int footerSpace = 2131230894;
        public static final int fragmentContainerView3 = 2131230896;
        public static final int fragment_container = 2131230897;
        public static final int galFotos = 2131230898;
        public static final int galeria = 2131230899;
        public static final int headerSpacer = 2131230903;
        public static final int imageView = 2131230912;
        public static final int imageView2 = 2131230913;
        public static final int imageView3 = 2131230914;
        public static final int imgAccesory = 2131230920;
        public static final int imgCheck = 2131230921;
        public static final int imgCross = 2131230922;
        public static final int imgDelete = 2131230923;
        public static final int imgDiscard = 2131230924;
        public static final int imgHead = 2131230925;
        public static final int ivArrow = 2131230929;
        public static final int ivAudios = 2131230930;
        public static final int ivChecks = 2131230931;
        public static final int ivFormato_0 = 2131230932;
        public static final int ivFormato_1 = 2131230933;
        public static final int ivFormato_2 = 2131230934;
        public static final int ivFotos = 2131230935;
        public static final int ivIcon = 2131230936;
        public static final int ivLogo = 2131230937;
        public static final int ivNotifications = 2131230938;
        public static final int layoutBase = 2131230939;
        public static final int left = 2131230943;
        public static final int leftBar = 2131230944;
        public static final int leftMenuButton1 = 2131230945;
        public static final int leftMenuButton2 = 2131230946;
        public static final int llBottonButtons = 2131230952;
        public static final int llPlaceholder = 2131230953;
        public static final int locationButton = 2131230954;
        public static final int lyNoHayFotos = 2131230955;
        public static final int mapView = 2131230956;
        public static final int master = 2131230957;
        public static final int message = 2131230961;
        public static final int nmAudios = 2131230965;
        public static final int nmChecks = 2131230966;
        public static final int nmFotos = 2131230967;
        public static final int nmNotifications = 2131230968;
        public static final int no = 2131230969;
        public static final int obraacabada = 2131230975;
        public static final int onDown = 2131230976;
        public static final int onLongPress = 2131230977;
        public static final int onMove = 2131230978;
        public static final int otros = 2131230984;
        public static final int pbProgress = 2131230988;
        public static final int pbWorking = 2131230989;
        public static final int pdfview = 2131230990;
        public static final int personalizado = 2131230992;
        public static final int photo_view = 2131230993;
        public static final int pick_fom_gallery = 2131230994;
        public static final int previewFrame = 2131230995;
        public static final int progress = 2131230996;
        public static final int relativeLayout = 2131231000;
        public static final int report = 2131231001;
        public static final int restore = 2131231002;
        public static final int right = 2131231003;
        public static final int rightBar = 2131231004;
        public static final int rightMenuButton = 2131231005;
        public static final int rightMenuButton2 = 2131231006;
        public static final int rlBottom = 2131231009;
        public static final int sgEncabezados = 2131231028;
        public static final int sgOrdering = 2131231029;
        public static final int sheet = 2131231030;
        public static final int subtitle = 2131231050;
        public static final int suministros = 2131231051;
        public static final int surface_camera = 2131231052;
        public static final int swFotografias = 2131231053;
        public static final int swItemsSinChecks = 2131231054;
        public static final int swNotasDeTexto = 2131231055;
        public static final int swNotasDeVoz = 2131231056;
        public static final int swRecibidos = 2131231057;
        public static final int take_photo = 2131231072;
        public static final int textView1 = 2131231078;
        public static final int textView2 = 2131231079;
        public static final int textView3 = 2131231080;
        public static final int title = 2131231084;
        public static final int titles = 2131231087;
        public static final int tvCoordenadas = 2131231093;
        public static final int tvDescription = 2131231094;
        public static final int tvDesde = 2131231095;
        public static final int tvDropboxMsg = 2131231096;
        public static final int tvDuracion = 2131231097;
        public static final int tvEncabezamiento = 2131231098;
        public static final int tvEstilo = 2131231099;
        public static final int tvHasta = 2131231100;
        public static final int tvItems = 2131231101;
        public static final int tvItems2 = 2131231102;
        public static final int tvItems3 = 2131231103;
        public static final int tvLabelDesde = 2131231104;
        public static final int tvLabelHasta = 2131231105;
        public static final int tvLogo = 2131231106;
        public static final int tvMsg = 2131231107;
        public static final int tvNotas = 2131231108;
        public static final int tvObraAddress = 2131231109;
        public static final int tvObraInfo = 2131231110;
        public static final int tvObraTitle = 2131231111;
        public static final int tvPrice = 2131231112;
        public static final int tvProgressMsg = 2131231113;
        public static final int tvSelCapitulo = 2131231114;
        public static final int tvSubtitle = 2131231115;
        public static final int tvTitle = 2131231116;
        public static final int tvType = 2131231117;
        public static final int type = 2131231118;
        public static final int vLine = 2131231126;
        public static final int view = 2131231127;
        public static final int view1 = 2131231128;
        public static final int view2 = 2131231129;
        public static final int view3 = 2131231130;
        public static final int view5 = 2131231131;
        public static final int view6 = 2131231132;
        public static final int view7 = 2131231133;
        public static final int view8 = 2131231134;
        public static final int vwBkg = 2131231139;
        public static final int webView = 2131231140;
    }

    public static final class layout {
        private layout() {}

        public static final int ac_legal = 2131361820;
        public static final int activity_notifications = 2131361821;
        public static final int camera = 2131361824;
        public static final int confirmaregistro = 2131361825;
        public static final int control_recepcion = 2131361826;
        public static final int dummy = 2131361828;
        public static final int ficha_agente = 2131361829;
        public static final int ficha_check = 2131361830;
        public static final int ficha_obra = 2131361831;
        public static final int ficha_photo_detail = 2131361832;
        public static final int form_conf_cabecera_informes = 2131361833;
        public static final int form_conf_informe = 2131361834;
        public static final int fotos = 2131361835;
        public static final int fragment_pdf = 2131361836;
        public static final int full = 2131361837;
        public static final int legal = 2131361838;
        public static final int list_bauerca = 2131361839;
        public static final int list_with_pbar = 2131361840;
        public static final int login = 2131361841;
        public static final int main_menu = 2131361842;
        public static final int menu_obra = 2131361843;
        public static final int obra_location = 2131361859;
        public static final int recibido_info = 2131361861;
        public static final int recording_dialog = 2131361862;
        public static final int registro = 2131361863;
        public static final int row_backup = 2131361864;
        public static final int row_edit_line_inplace = 2131361865;
        public static final int row_edit_line_outplace = 2131361866;
        public static final int row_header = 2131361867;
        public static final int row_notification = 2131361868;
        public static final int row_recibido = 2131361869;
        public static final int row_selagente = 2131361870;
        public static final int row_selagente_simple = 2131361871;
        public static final int row_simple = 2131361872;
        public static final int row_with_subtitle = 2131361873;
        public static final int splash = 2131361877;
        public static final int split = 2131361878;
        public static final int tienda = 2131361880;
        public static final int web_preview = 2131361887;
    }

    public static final class menu {
        private menu() {}

        public static final int documentos = 2131427328;
        public static final int done_menu = 2131427329;
        public static final int edit_menu = 2131427330;
        public static final int edit_report = 2131427331;
        public static final int email = 2131427332;
        public static final int photo = 2131427333;
        public static final int recibidos_menu = 2131427334;
        public static final int restore = 2131427335;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int acercade_bkg = 2131492864;
        public static final int at_sign = 2131492865;
        public static final int condiciones_bkg = 2131492866;
        public static final int edificios_gris = 2131492867;
        public static final int exclamation_clear = 2131492868;
        public static final int exclamation_dis = 2131492869;
        public static final int exclamation_grey = 2131492870;
        public static final int exclamation_red = 2131492871;
        public static final int exclamation_red_small = 2131492872;
        public static final int fmicon_01 = 2131492873;
        public static final int head_splash = 2131492874;
        public static final int ic_action_accept = 2131492875;
        public static final int ic_action_accept_dark = 2131492876;
        public static final int ic_action_action_assignment_turned_in = 2131492877;
        public static final int ic_action_av_mic = 2131492878;
        public static final int ic_action_camera = 2131492879;
        public static final int ic_action_collections_view_as_list = 2131492880;
        public static final int ic_action_discard = 2131492881;
        public static final int ic_action_email = 2131492882;
        public static final int ic_action_file_cloud_download = 2131492883;
        public static final int ic_action_gallery = 2131492884;
        public static final int ic_action_image_camera_alt = 2131492885;
        public static final int ic_action_import_export = 2131492886;
        public static final int ic_action_menu_camera = 2131492887;
        public static final int ic_action_menu_gallery = 2131492888;
        public static final int ic_action_menu_pdf = 2131492889;
        public static final int ic_action_mic = 2131492890;
        public static final int ic_action_mic_red = 2131492891;
        public static final int ic_action_microphone = 2131492892;
        public static final int ic_action_next_item = 2131492893;
        public static final int ic_check = 2131492894;
        public static final int ic_download = 2131492895;
        public static final int ic_launcher = 2131492896;
        public static final int ic_launcher_round = 2131492897;
        public static final int lock = 2131492898;
        public static final int logo = 2131492899;
        public static final int logo_fm = 2131492900;
        public static final int logo_fundacion = 2131492901;
        public static final int logo_tall = 2131492902;
        public static final int menu_bkg = 2131492903;
        public static final int menu_footer = 2131492904;
        public static final int menu_pad = 2131492905;
        public static final int play = 2131492906;
        public static final int playing = 2131492907;
        public static final int redtheme_progressbar_indeterminate_holo1 = 2131492908;
        public static final int redtheme_progressbar_indeterminate_holo2 = 2131492909;
        public static final int redtheme_progressbar_indeterminate_holo3 = 2131492910;
        public static final int redtheme_progressbar_indeterminate_holo4 = 2131492911;
        public static final int redtheme_progressbar_indeterminate_holo5 = 2131492912;
        public static final int redtheme_progressbar_indeterminate_holo6 = 2131492913;
        public static final int redtheme_progressbar_indeterminate_holo7 = 2131492914;
        public static final int redtheme_progressbar_indeterminate_holo8 = 2131492915;
        public static final int splash = 2131492916;
        public static final int title_splash = 2131492917;
    }

    public static final class raw {
        private raw() {}

        public static final int camera_click = 2131558400;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131623976;
        public static final int done_menu = 2131623996;
        public static final int edit_menu = 2131623997;
        public static final int email = 2131623998;
        public static final int foto = 2131624003;
        public static final int foto_help = 2131624004;
        public static final int informar = 2131624005;
        public static final int pick_from_gallery = 2131624015;
        public static final int restore = 2131624016;
        public static final int take_photo = 2131624019;
        public static final int todos_los_capitulos = 2131624020;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131689477;
        public static final int AppTheme = 2131689478;
        public static final int ButtonPinkTheme = 2131689635;
        public static final int ButtonRedTheme = 2131689636;
        public static final int CropWindowTheme = 2131689640;
        public static final int ImageButtonRedTheme = 2131689641;
        public static final int PopupMenu = 2131689652;
        public static final int ProgressBarRedTheme = 2131689653;
        public static final int RedTheme = 2131689655;
        public static final int SegmentedButton = 2131689673;
        public static final int SubtitleFont = 2131689674;
        public static final int TitleFont = 2131689766;
        public static final int _RedTheme = 2131689845;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] DragSortListView = new int[] { 2130903132, 2130903138, 2130903179, 2130903180, 2130903181, 2130903182, 2130903186, 2130903199, 2130903200, 2130903201, 2130903323, 2130903354, 2130903355, 2130903356, 2130903380, 2130903382, 2130903444, 2130903472 };
        public static final int DragSortListView_click_remove_id = 0;
        public static final int DragSortListView_collapsed_height = 1;
        public static final int DragSortListView_drag_enabled = 2;
        public static final int DragSortListView_drag_handle_id = 3;
        public static final int DragSortListView_drag_scroll_start = 4;
        public static final int DragSortListView_drag_start_mode = 5;
        public static final int DragSortListView_drop_animation_duration = 6;
        public static final int DragSortListView_fling_handle_id = 7;
        public static final int DragSortListView_float_alpha = 8;
        public static final int DragSortListView_float_background_color = 9;
        public static final int DragSortListView_max_drag_scroll_speed = 10;
        public static final int DragSortListView_remove_animation_duration = 11;
        public static final int DragSortListView_remove_enabled = 12;
        public static final int DragSortListView_remove_mode = 13;
        public static final int DragSortListView_slide_shuffle_speed = 14;
        public static final int DragSortListView_sort_enabled = 15;
        public static final int DragSortListView_track_drag_sort = 16;
        public static final int DragSortListView_use_default_controller = 17;
    }

    public static final class xml {
        private xml() {}

        public static final int file_provider_paths = 2131820545;
    }
}
