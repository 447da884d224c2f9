package com.dorvero.urbanbiker;

public final class R {

	public static final class ViewIds
	{
    	public static int value2 = 2131428644;
    	public static int value3 = 2131428645;
    	public static int value4 = 2131428646;
    	public static int value4count = 2131428647;
    	public static int value5 = 2131428648;
    	public static int value5count = 2131428649;
    	public static int value6 = 2131428650;
    	public static int value7 = 2131428651;
    	public static int valueColumn = 2131428652;
    	public static int vehicleWeightRow = 2131428653;
    	public static int veloHeroRow = 2131428654;
    	public static int vertSpeedRow = 2131428655;
    	public static int vertWeightSeek = 2131428656;
    	public static int vertWeightText = 2131428657;
    	public static int volumeValues = 2131428675;
    	public static int volumesButton = 2131428676;
    	public static int warningContent = 2131428677;
    	public static int warningMessage = 2131428678;
    	public static int wavingMode = 2131428679;
    	public static int wavingModeIcon = 2131428680;
    	public static int weatherButton = 2131428681;
    	public static int weatherIndicator = 2131428682;
    	public static int webView = 2131428683;
    	public static int wheelCirc = 2131428688;
    	public static int wheelCircButton = 2131428689;
    	public static int wheelCircDate = 2131428690;
    	public static int wheelsWeightRow = 2131428692;
    	public static int widgetAppControlButtonAppLaunch = 2131428695;
    	public static int widgetAppControlButtonAutoBell = 2131428696;
    	public static int widgetAppControlButtonGps = 2131428697;
    	public static int widgetAppControlButtonRoaring = 2131428698;
    	public static int widgetAppControlButtons = 2131428699;
    	public static int widgetBackgroundImage = 2131428700;
    	public static int widgetButtonBell = 2131428701;
    	public static int widgetButtonFlashlight = 2131428702;
    	public static int widgetImage = 2131428703;
    	public static int widgetImage2 = 2131428704;
    	public static int widgetImageFlashlight = 2131428705;
    	public static int wriggleRow = 2131428713;

		private ViewIds()
		{
		}
	}
	
	public static final class integer
	{
    	public static int invisibleShadowRadius = 2131492874;
    	public static int meterTextSizePercent = 2131492914;
    	public static int meterTextSizeSmallerPercent = 2131492915;
    	public static int prefAdModeDefault = 2131492937;
    	public static int prefAppVisualThemeDefault = 2131492938;
    	public static int prefBackKeyModeDefault = 2131492939;
    	public static int prefBackgroundPatternDefault = 2131492940;
    	public static int prefBellModeDefault = 2131492941;
    	public static int prefEnergyUnitsModeDefault = 2131492942;
    	public static int prefFlashlightBlinkModeDefault = 2131492943;
    	public static int prefGpsAutopauseModeDefault = 2131492944;
    	public static int prefGpsBoostModeDefault = 2131492945;
    	public static int prefHudAxisDefault = 2131492946;
    	public static int prefLocationProviderModeDefault = 2131492947;
    	public static int prefMainScreenThemeDefault = 2131492948;
    	public static int prefMapDiskCacheAgeDefault = 2131492949;
    	public static int prefMapDiskCacheSizeDefault = 2131492950;
    	public static int prefMapOfflineLayerButtonActionDefault = 2131492951;
    	public static int prefMapOnlineModeDefault = 2131492952;
    	public static int prefMetersVisualThemeDefault = 2131492953;
    	public static int prefPowerUnitsModeDefault = 2131492954;
    	public static int prefPowermeterDisplayModeDefault = 2131492955;
    	public static int prefRoaringModeDefault = 2131492956;
    	public static int prefRoaringTypeDefault = 2131492957;
    	public static int prefScreenPocketModeDelayDefault = 2131492958;
    	public static int prefScreensaverDimBrightnessDefault = 2131492959;
    	public static int prefScreensaverTimeoutDefault = 2131492960;
    	public static int prefSlopeUnitsModeDefault = 2131492961;
    	public static int prefSteadyScreenImplDefault = 2131492962;
    	public static int prefSteadyScreenModeDefault = 2131492963;
    	public static int prefTallyAltitudeDefault = 2131492964;
    	public static int prefTallyAscentDefault = 2131492965;
    	public static int prefTallyClockDefault = 2131492966;
    	public static int prefTallyDistanceDefault = 2131492967;
    	public static int prefTallyDurationDefault = 2131492968;
    	public static int prefTallyEnergyDefault = 2131492969;
    	public static int prefTallyRadiusDefault = 2131492970;
    	public static int prefTallyStepsDefault = 2131492971;
    	public static int prefUnitsModeDefault = 2131492972;
    	public static int prefWakelockModeDefault = 2131492973;
    	public static int profileButtonTextShadowRadius = 2131492976;
    	public static int sensorFilterIntervalDefault = 2131492977;
    	public static int speedometerAnimationDurationMin = 2131492979;
    	public static int speedometerInaccuracyAnimationDuration = 2131492980;
    	public static int speedometerInaccuracyBarSectionsHalfCount = 2131492981;
    	public static int speedometerInitAnimationDelay = 2131492982;
    	public static int speedometerInitAnimationDuration = 2131492983;
    	public static int speedometerInitAnimationDurationOverall = 2131492984;
    	public static int textShadowRadius = 2131492986;

		private integer()
		{
		}
	}
	
	public static final class layout
	{
    	public static int activity_about = 2131623967;
    	public static int activity_accounts = 2131623968;
    	public static int activity_help = 2131623969;
    	public static int activity_licenses = 2131623970;
    	public static int activity_licenses_other = 2131623971;
    	public static int activity_licenses_subs = 2131623972;
    	public static int activity_main = 2131623973;
    	public static int activity_main_loading = 2131623974;
    	public static int activity_profiles = 2131623975;
    	public static int activity_profiles_item = 2131623976;
    	public static int activity_profiles_item2 = 2131623977;
    	public static int activity_profiles_item3 = 2131623978;
    	public static int activity_profiles_item4 = 2131623979;
    	public static int activity_profiles_item_totals = 2131623980;
    	public static int activity_sensor_properties = 2131623981;
    	public static int activity_sensors = 2131623982;
    	public static int activity_sensors_fragment = 2131623983;
    	public static int activity_sensors_list = 2131623984;
    	public static int activity_sensors_list_group = 2131623985;
    	public static int activity_sensors_list_item = 2131623986;
    	public static int activity_sensors_list_item_empty = 2131623987;
    	public static int activity_settings = 2131623988;
    	public static int activity_settings_fragment = 2131623989;
    	public static int activity_settings_fragment_advanced = 2131623990;
    	public static int activity_settings_fragment_display = 2131623991;
    	public static int activity_settings_fragment_gps = 2131623992;
    	public static int activity_settings_fragment_maps = 2131623993;
    	public static int activity_settings_fragment_sound = 2131623994;
    	public static int activity_storage = 2131623995;
    	public static int activity_summary = 2131623996;
    	public static int activity_track_details = 2131623997;
    	public static int activity_tracks = 2131623998;
    	public static int activity_tracks_details_charts = 2131623999;
    	public static int activity_tracks_details_dates_table = 2131624000;
    	public static int activity_tracks_details_header = 2131624001;
    	public static int activity_tracks_details_params_table = 2131624002;
    	public static int activity_tracks_details_row1 = 2131624003;
    	public static int activity_tracks_details_row2 = 2131624004;
    	public static int activity_tracks_details_row2_chart = 2131624005;
    	public static int activity_tracks_details_row3 = 2131624006;
    	public static int activity_tracks_details_service_row = 2131624007;
    	public static int activity_tracks_details_services_table = 2131624008;
    	public static int activity_tracks_details_table = 2131624009;
    	public static int activity_tracks_row1 = 2131624010;
    	public static int activity_tracks_row1_lite = 2131624011;
    	public static int activity_tracks_row2 = 2131624012;
    	public static int activity_tracks_row_header = 2131624013;
    	public static int activity_tracks_row_link = 2131624014;
    	public static int activity_tracks_row_power_source = 2131624015;
    	public static int activity_tracks_top_link = 2131624016;
    	public static int app_toolbar = 2131624021;
    	public static int button_bar = 2131624030;
    	public static int button_bar_content = 2131624031;
    	public static int chart_marker_view = 2131624032;
    	public static int control_button = 2131624033;
    	public static int control_panel_drawer = 2131624034;
    	public static int dialog_activity_alert = 2131624059;
    	public static int dialog_card_select = 2131624060;
    	public static int dialog_choices_list = 2131624061;
    	public static int dialog_choices_list_row = 2131624062;
    	public static int dialog_control = 2131624063;
    	public static int dialog_dashboard_map = 2131624064;
    	public static int dialog_dashboard_map_file_spinner_row = 2131624065;
    	public static int dialog_dashboard_map_producer_spinner_card = 2131624066;
    	public static int dialog_dashboard_map_provider_spinner_card = 2131624067;
    	public static int dialog_dashboard_map_trackhue_spinner_row = 2131624068;
    	public static int dialog_edit_track = 2131624069;
    	public static int dialog_energy_params = 2131624070;
    	public static int dialog_fenceguard_add = 2131624071;
    	public static int dialog_gps_interval = 2131624072;
    	public static int dialog_layout_select_spinner_card = 2131624073;
    	public static int dialog_menu_list_row = 2131624074;
    	public static int dialog_meter_modes = 2131624075;
    	public static int dialog_meter_properties = 2131624076;
    	public static int dialog_navigation_options = 2131624077;
    	public static int dialog_number = 2131624078;
    	public static int dialog_pin = 2131624079;
    	public static int dialog_power_params = 2131624080;
    	public static int dialog_power_weights = 2131624081;
    	public static int dialog_profile_edit = 2131624082;
    	public static int dialog_progress = 2131624083;
    	public static int dialog_progress_horiz = 2131624084;
    	public static int dialog_resume_prompt = 2131624085;
    	public static int dialog_slider_setting = 2131624086;
    	public static int dialog_speedo_properties = 2131624087;
    	public static int dialog_toolbar = 2131624088;
    	public static int dialog_track_upload = 2131624089;
    	public static int dialog_username_password = 2131624090;
    	public static int dialog_volume = 2131624091;
    	public static int dialog_volume_content = 2131624092;
    	public static int dialog_wait = 2131624093;
    	public static int dist_dur_ene_header = 2131624094;
    	public static int divider_horiz = 2131624095;
    	public static int divider_vert = 2131624096;
    	public static int fitness_activity_type_row = 2131624100;
    	public static int gps_button = 2131624102;
    	public static int gps_button_content = 2131624103;
    	public static int info_box = 2131624107;
    	public static int license_price_percent_tag = 2131624116;
    	public static int license_price_percent_tag_bad = 2131624117;
    	public static int license_tag_maps = 2131624118;
    	public static int license_tag_pro = 2131624119;
    	public static int license_tag_ultimate = 2131624120;
    	public static int main_drawer = 2131624128;
    	public static int map_dashboard_content = 2131624129;
    	public static int map_overlay_items = 2131624130;
    	public static int nav_drawer_divider = 2131624177;
    	public static int nav_drawer_header = 2131624178;
    	public static int nav_drawer_layout_main = 2131624179;
    	public static int nav_drawer_layout_summary = 2131624180;
    	public static int nav_drawer_row = 2131624181;
    	public static int nav_drawer_spacer = 2131624182;
    	public static int navi_panel = 2131624183;
    	public static int notification = 2131624185;
    	public static int notification_expanded = 2131624188;
    	public static int notification_expanded_item1 = 2131624189;
    	public static int notification_expanded_item2 = 2131624190;
    	public static int notification_expanded_item3 = 2131624191;
    	public static int notification_expanded_item4 = 2131624192;
    	public static int notification_expanded_item5 = 2131624193;
    	public static int notification_expanded_item6 = 2131624194;
    	public static int notification_item1 = 2131624195;
    	public static int notification_item2 = 2131624196;
    	public static int notification_item3 = 2131624197;
    	public static int notification_item4 = 2131624198;
    	public static int notification_item5 = 2131624199;
    	public static int notification_item6 = 2131624200;
    	public static int status_bar = 2131624259;
    	public static int status_bar_lights = 2131624260;
    	public static int track_legend = 2131624263;
    	public static int track_legend_field_units = 2131624264;
    	public static int track_legend_field_value = 2131624265;
    	public static int upload_services_row = 2131624266;
    	public static int widget_layout = 2131624267;

		private layout()
		{
		}
	}
	
	public static final class menu
	{
    	public static int menu_accounts = 2131755008;
    	public static int menu_layouts = 2131755009;
    	public static int menu_profiles = 2131755010;
    	public static int menu_sensors = 2131755011;
    	public static int menu_storage = 2131755012;

		private menu()
		{
		}
	}
	
	public static final class mipmap
	{
    	public static int icon = 2131820544;
    	public static int icon_foreground = 2131820545;
    	public static int icon_round = 2131820546;

		private mipmap()
		{
		}
	}
	
	
	public static final class raw
	{
    	public static int bell = 2131951616;
    	public static int effect_alert_pause = 2131951619;
    	public static int effect_autopause_go = 2131951620;
    	public static int effect_autopause_hold = 2131951621;
    	public static int effect_countdown_go = 2131951622;
    	public static int effect_countdown_hold = 2131951623;
    	public static int effect_fence_enter = 2131951624;
    	public static int effect_fence_leave = 2131951625;
    	public static int effect_gps_ok = 2131951626;
    	public static int effect_gps_standstill = 2131951627;
    	public static int effect_navigation = 2131951628;
    	public static int effect_navigation_wrong_way = 2131951629;
    	public static int effect_nice_click = 2131951630;
    	public static int effect_proximity_sensor = 2131951631;
    	public static int effect_screen_off = 2131951632;
    	public static int effect_tally_altitude = 2131951633;
    	public static int effect_tally_ascent = 2131951634;
    	public static int effect_tally_clock = 2131951635;
    	public static int effect_tally_descent = 2131951636;
    	public static int effect_tally_distance = 2131951637;
    	public static int effect_tally_duration = 2131951638;
    	public static int effect_tally_energy = 2131951639;
    	public static int effect_tally_radius = 2131951640;
    	public static int effect_tally_steps = 2131951641;
    	public static int electric_vehicle = 2131951642;
    	public static int fart = 2131951643;
    	public static int freehub = 2131951644;
    	public static int horn = 2131951645;
    	public static int peep = 2131951647;
    	public static int spurcycle = 2131951649;
    	public static int yoohoo = 2131951650;

		private raw()
		{
		}
	}
	

	public static final class string
	{
    	public static int aboutScreenChangeLogLink = 2132017179;
    	public static int aboutScreenFacebookLink = 2132017180;
    	public static int aboutScreenTranslationsText = 2132017181;
    	public static int aboutScreenTranslationsTitle = 2132017182;
    	public static int aboutScreenWarmWelcome = 2132017183;
    	public static int accountDisconnect = 2132017187;
    	public static int actionDefault = 2132017188;
    	public static int admobAppId = 2132017189;
    	public static int apiMapkLink = 2132017191;
    	public static int appLanguageTranslateLink = 2132017192;
    	public static int appLanguageTranslateLinkForDisplay = 2132017193;
    	public static int app_description = 2132017194;
    	public static int app_link = 2132017195;
    	public static int app_name = 2132017196;
    	public static int batteryOptimizationToast = 2132017201;
    	public static int buttonLater = 2132017207;
    	public static int buttonNewTrack = 2132017208;
    	public static int buttonProceed = 2132017209;
    	public static int buttonResumeTrack = 2132017210;
    	public static int buttonShow = 2132017211;
    	public static int buttonUnderstand = 2132017212;
    	public static int cancel = 2132017220;
    	public static int cautionTitle = 2132017221;
    	public static int chartsTitle = 2132017228;
    	public static int cloudAccountFacebook = 2132017230;
    	public static int cloudAccountGoogleFit = 2132017231;
    	public static int cloudAccountStrava = 2132017232;
    	public static int cloudAccountVeloHero = 2132017233;
    	public static int cloudAccountsInfo = 2132017234;
    	public static int cloudAccountsPowerUploadPolicyTitle = 2132017235;
    	public static int cloudAccountsPowerUploadPolicy_0 = 2132017236;
    	public static int cloudAccountsPowerUploadPolicy_1 = 2132017237;
    	public static int cloudAccountsTitle = 2132017238;
    	public static int computing = 2132017257;
    	public static int controlPanelEnergyParams = 2132017258;
    	public static int controlPanelFlashlight = 2132017259;
    	public static int controlPanelLocationButton = 2132017260;
    	public static int controlPanelMapHideButtonSubtitle = 2132017261;
    	public static int controlPanelMapHideButtonTitle = 2132017262;
    	public static int controlPanelMapShowButtonSubtitle = 2132017263;
    	public static int controlPanelMapShowButtonTitle = 2132017264;
    	public static int controlPanelScreenOrientation = 2132017265;
    	public static int controlPanelScreenshotButtonSubtitle = 2132017266;
    	public static int controlPanelScreenshotButtonTitle = 2132017267;
    	public static int controlPanelSensorsButtonSubtitle = 2132017268;
    	public static int controlPanelSensorsButtonTitle = 2132017269;
    	public static int controlPanelSoundAlarms = 2132017270;
    	public static int controlPanelSoundAutoBell = 2132017271;
    	public static int controlPanelSoundEffects = 2132017272;
    	public static int controlPanelSoundRoar = 2132017273;
    	public static int controlPanelSoundSpeech = 2132017274;
    	public static int controlPanelSoundTallies = 2132017275;
    	public static int controlPanelSoundVolume = 2132017276;
    	public static int controlPanelUnitsButtonSubtitle = 2132017277;
    	public static int controlPanelUnitsButtonTitle = 2132017278;
    	public static int copyright = 2132017281;
    	public static int copyrightVersionInfo = 2132017282;
    	public static int dataStorageChooseButton = 2132017288;
    	public static int dataStorageInfo1 = 2132017289;
    	public static int dataStorageInfo2 = 2132017290;
    	public static int dataStorageNotSetMessage = 2132017291;
    	public static int dataStorageStatsLoadingMessage = 2132017292;
    	public static int dataStorageStatsMessage = 2132017293;
    	public static int dataStorageStatsTitle = 2132017294;
    	public static int dataStorageTitle = 2132017295;
    	public static int dataStorageTransferInfoCount = 2132017296;
    	public static int dataStorageTransferInfoDuration = 2132017297;
    	public static int dataStorageTransferInfoSpeed = 2132017298;
    	public static int dataStorageTransferInfoStatus = 2132017299;
    	public static int dataStorageTransferInfoTitle = 2132017300;
    	public static int dataStorageTransferRetrying = 2132017301;
    	public static int defaultProfileNameBike1 = 2132017302;
    	public static int defaultProfileNameBike2 = 2132017303;
    	public static int defaultProfileNameCar = 2132017304;
    	public static int defaultProfileNameIndoor = 2132017305;
    	public static int defaultProfileNameOther = 2132017306;
    	public static int defaultProfileNamePlane = 2132017307;
    	public static int defaultProfileNameRun = 2132017308;
    	public static int defaultProfileNameScooter = 2132017309;
    	public static int defaultProfileNameSki = 2132017310;
    	public static int defaultProfileNameWalk = 2132017311;
    	public static int dialogActivityRecognitionPermissionRequest = 2132017312;
    	public static int dialogActivityRecognitionPermissionRequestTitle = 2132017313;
    	public static int dialogBaroAltitudeNoticeMessage = 2132017314;
    	public static int dialogBaroAltitudeNoticeTitle = 2132017315;
    	public static int dialogBaroAltitudePromptMessage = 2132017316;
    	public static int dialogBaroAltitudePromptTitle = 2132017317;
    	public static int dialogBluetoothPermissionRequest = 2132017318;
    	public static int dialogBluetoothPermissionRequestTitle = 2132017319;
    	public static int dialogButtonRateOnPlayStore = 2132017320;
    	public static int dialogCameraPermissionRequest = 2132017321;
    	public static int dialogCameraPermissionRequestTitle = 2132017322;
    	public static int dialogChartDataTypesTitle = 2132017323;
    	public static int dialogCloudAccountDisconnectMessage = 2132017324;
    	public static int dialogCopyingMessage = 2132017325;
    	public static int dialogCustomTracksFolderInfoMessage = 2132017326;
    	public static int dialogDataStorageInfoMessage = 2132017327;
    	public static int dialogEnergyParamsBmr = 2132017328;
    	public static int dialogEnergyParamsEfficiency = 2132017329;
    	public static int dialogEnergyParamsTitle = 2132017330;
    	public static int dialogEnterCodeMessage = 2132017331;
    	public static int dialogFencesAdd = 2132017332;
    	public static int dialogFencesEdit = 2132017333;
    	public static int dialogFencesRemove = 2132017334;
    	public static int dialogFencesShowFences = 2132017335;
    	public static int dialogFencesUpdate = 2132017336;
    	public static int dialogFileChooseSelectFolder = 2132017337;
    	public static int dialogGoogleMapTermsViolation = 2132017338;
    	public static int dialogGpsIntervalLabelLess = 2132017339;
    	public static int dialogGpsIntervalLabelMore = 2132017340;
    	public static int dialogGpsIntervalNote = 2132017341;
    	public static int dialogGpsIntervalTitle = 2132017342;
    	public static int dialogGpsIntervalValue = 2132017343;
    	public static int dialogGpsSettingsPromptMessage = 2132017344;
    	public static int dialogGpsSettingsPromptTitle = 2132017345;
    	public static int dialogHapticIntensityTitle = 2132017346;
    	public static int dialogLayoutChoosePrompt = 2132017347;
    	public static int dialogLayoutChooseSubtitle = 2132017348;
    	public static int dialogLayoutChooseTitle = 2132017349;
    	public static int dialogLayoutEmptyInfoMessage = 2132017350;
    	public static int dialogLayoutEmptyInfoTitle = 2132017351;
    	public static int dialogLayoutRemoveEntryMessage = 2132017352;
    	public static int dialogLayoutsInfoMessage = 2132017353;
    	public static int dialogLayoutsInfoTitle = 2132017354;
    	public static int dialogLicenseUpgradeButton1 = 2132017355;
    	public static int dialogLicenseUpgradeButton2 = 2132017356;
    	public static int dialogLicenseUpgradeMessage = 2132017357;
    	public static int dialogLocationPermissionRequest = 2132017358;
    	public static int dialogLocationPermissionRequestForBt = 2132017359;
    	public static int dialogLocationPermissionRequestTitle = 2132017360;
    	public static int dialogLoginPasswordHint = 2132017361;
    	public static int dialogLoginUsernameHint = 2132017362;
    	public static int dialogMapsAutoRotate = 2132017363;
    	public static int dialogMapsAutoZoom = 2132017364;
    	public static int dialogMapsAutoZoomSensitivity = 2132017365;
    	public static int dialogMapsChooseTitle = 2132017366;
    	public static int dialogMapsDownloadText = 2132017367;
    	public static int dialogMapsDownloadTitle = 2132017368;
    	public static int dialogMapsFollowMode = 2132017369;
    	public static int dialogMapsHighResolution = 2132017370;
    	public static int dialogMapsLayerTraffic = 2132017371;
    	public static int dialogMapsMapCountFourMaps = 2132017372;
    	public static int dialogMapsMapCountManyMaps = 2132017373;
    	public static int dialogMapsMapCountThreeMaps = 2132017374;
    	public static int dialogMapsMapCountTwoMaps = 2132017375;
    	public static int dialogMapsOffline = 2132017376;
    	public static int dialogMapsRenderTerrain = 2132017377;
    	public static int dialogMapsShowFences = 2132017378;
    	public static int dialogMapsShowHeatmap = 2132017379;
    	public static int dialogMapsShowRoutes = 2132017380;
    	public static int dialogMapsTerrainDownloadTitle = 2132017381;
    	public static int dialogMapsTrackColor = 2132017382;
    	public static int dialogMapsTrackColorAltitude = 2132017383;
    	public static int dialogMapsTrackColorCadence = 2132017384;
	}



}
