package com.mi.vtalk;

public final class R {

    public static final class styleable {

        public static final int[] ArcProgressView = { 0x7f010000, 0x7f010001 };
        public static final int ArcProgressView_arc_color = 1;
        public static final int ArcProgressView_circle_color = 0;

        public static final int[] BottomButton = { 0x7f010002, 0x7f010003, 0x7f010004 };
        public static final int BottomButton_button_position = 1;
        public static final int BottomButton_button_style = 0;
        public static final int BottomButton_button_text_style = 2;

        public static final int[] BottomOperationView = {
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
            0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
            0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014
        };
        public static final int BottomOperationView_first_dd_bg = 0;
        public static final int BottomOperationView_first_dd_icon_src = 1;
        public static final int BottomOperationView_first_dd_name_text = 2;
        public static final int BottomOperationView_first_dd_tag = 3;
        public static final int BottomOperationView_fourth_dd_bg = 12;
        public static final int BottomOperationView_fourth_dd_icon_src = 13;
        public static final int BottomOperationView_fourth_dd_name_text = 14;
        public static final int BottomOperationView_fourth_dd_tag = 15;
        public static final int BottomOperationView_second_dd_bg = 4;
        public static final int BottomOperationView_second_dd_icon_src = 5;
        public static final int BottomOperationView_second_dd_name_text = 6;
        public static final int BottomOperationView_second_dd_tag = 7;
        public static final int BottomOperationView_third_dd_bg = 8;
        public static final int BottomOperationView_third_dd_icon_src = 9;
        public static final int BottomOperationView_third_dd_name_text = 10;
        public static final int BottomOperationView_third_dd_tag = 11;

        public static final int[] CircleImageView = { 0x7f010015 };
        public static final int CircleImageView_radiusColor = 0;

        public static final int[] DouDouView = { 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a };
        public static final int DouDouView_dd_icon_bg = 1;
        public static final int DouDouView_dd_icon_spacing = 2;
        public static final int DouDouView_dd_icon_src = 0;
        public static final int DouDouView_dd_name_spacing = 4;
        public static final int DouDouView_dd_name_text = 3;

        // aapt resource value: { 2130771995 }
        public static final int[] FixedAspectRatioRelativeLayout = { 0x7f01001b };
        public static final int FixedAspectRatioRelativeLayout_aspectRatio = 0;

        // aapt resource value: { 2130771996, 2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012, 2130772013, 2130772014, 2130772015, 2130772016, 2130772017, 2130772018, 2130772019 }
        public static final int[] GenericDraweeView = {
            0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
            0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026,
            0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c,
            0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030, 0x7f010031, 0x7f010032,
            0x7f010033
        };
        public static final int GenericDraweeView_actualImageScaleType = 11;
        public static final int GenericDraweeView_backgroundImage = 12;
        public static final int GenericDraweeView_fadeDuration = 0;
        public static final int GenericDraweeView_failureImage = 6;
        public static final int GenericDraweeView_failureImageScaleType = 7;
        public static final int GenericDraweeView_overlayImage = 13;
        public static final int GenericDraweeView_placeholderImage = 2;
        public static final int GenericDraweeView_placeholderImageScaleType = 3;
        public static final int GenericDraweeView_pressedStateOverlayImage = 14;
        public static final int GenericDraweeView_progressBarAutoRotateInterval = 10;
        public static final int GenericDraweeView_progressBarImage = 8;
        public static final int GenericDraweeView_progressBarImageScaleType = 9;
        public static final int GenericDraweeView_retryImage = 4;
        public static final int GenericDraweeView_retryImageScaleType = 5;
        public static final int GenericDraweeView_roundAsCircle = 15;
        public static final int GenericDraweeView_roundBottomLeft = 20;
        public static final int GenericDraweeView_roundBottomRight = 19;
        public static final int GenericDraweeView_roundTopLeft = 17;
        public static final int GenericDraweeView_roundTopRight = 18;
        public static final int GenericDraweeView_roundWithOverlayColor = 21;
        public static final int GenericDraweeView_roundedCornerRadius = 16;
        public static final int GenericDraweeView_roundingBorderColor = 23;
        public static final int GenericDraweeView_roundingBorderWidth = 22;
        public static final int GenericDraweeView_viewAspectRatio = 1;

        public static final int[] MultiImageView = { 0x7f010034, 0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038 };
        public static final int MultiImageView_columnCount = 4;
        public static final int MultiImageView_columnHorizontalMargin = 2;
        public static final int MultiImageView_columnVerticalMargin = 3;
        public static final int MultiImageView_imageViewHeight = 1;
        public static final int MultiImageView_imageViewWidth = 0;

        public static final int[] PullScrollView = { 0x7f010039, 0x7f01003a, 0x7f01003b };
        public static final int PullScrollView_header = 0;
        public static final int PullScrollView_headerHeight = 1;
        public static final int PullScrollView_headerVisibleHeight = 2;

        // aapt resource value: { 2130772028, 2130772029, 2130772030, 2130772031, 2130772032, 2130772033, 2130772034 }
        public static final int[] SlidingUpPanelLayout = {
            0x7f01003c, 0x7f01003d, 0x7f01003e, 0x7f01003f, 0x7f010040,
            0x7f010041, 0x7f010042
        };
        public static final int SlidingUpPanelLayout_dragView = 5;
        public static final int SlidingUpPanelLayout_fadeColor = 3;
        public static final int SlidingUpPanelLayout_flingVelocity = 4;
        public static final int SlidingUpPanelLayout_overlay = 6;
        public static final int SlidingUpPanelLayout_panelHeight = 0;
        public static final int SlidingUpPanelLayout_paralaxOffset = 2;
        public static final int SlidingUpPanelLayout_shadowHeight = 1;

        // aapt resource value: { 2130772035, 2130772036, 2130772037, 2130772038, 2130772039, 2130772040, 2130772041, 2130772042 }
        public static final int[] SwitchButton = {
            0x7f010043, 0x7f010044, 0x7f010045, 0x7f010046, 0x7f010047,
            0x7f010048, 0x7f010049, 0x7f01004a
        };
        public static final int SwitchButton_switchMinWidth = 6;
        public static final int SwitchButton_switchPadding = 7;
        public static final int SwitchButton_switchTextAppearance = 5;
        public static final int SwitchButton_textOff = 3;
        public static final int SwitchButton_textOn = 2;
        public static final int SwitchButton_thumb = 0;
        public static final int SwitchButton_thumbTextPadding = 4;
        public static final int SwitchButton_track = 1;

        public static final int[] Switch_Style = { 0x7f01004b };
        public static final int Switch_Style_switchStyle = 0;

        public static final int[] TextAppearance = {
            0x7f01004c, 0x7f01004d, 0x7f01004e, 0x7f01004f, 0x7f010050,
            0x7f010051, 0x7f010052, 0x7f010053
        };
        public static final int TextAppearance_switchTextColor = 0;
        public static final int TextAppearance_switchTextSize = 1;
        public static final int TextAppearance_switchTextStyle = 2;
        public static final int TextAppearance_switchTypeface = 3;
        public static final int TextAppearance_textAllCaps = 7;
        public static final int TextAppearance_textColorHighlight = 4;
        public static final int TextAppearance_textColorHint = 5;
        public static final int TextAppearance_textColorLink = 6;

        public static final int[] TintableImageView = { 0x7f010054 };
        public static final int TintableImageView_tint = 0;

        public static final int[] TopButton = { 0x7f010055, 0x7f010056 };
        public static final int TopButton_button_type = 0;
        public static final int TopButton_width_wrap_content = 1;
    }
}
