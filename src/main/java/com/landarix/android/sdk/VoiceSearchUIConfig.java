package com.landarix.android.sdk;

import android.graphics.Typeface;

import com.landarix.android.sdk.util.Exposed;

/**
 * Colours, texts and help destination of the voice search screen. A value left null keeps the
 * screen's own default.
 */
@Exposed
public class VoiceSearchUIConfig {

    /**
     * Called when the help button of the voice search screen is clicked.
     */
    @Exposed
    public interface VoiceSearchUIHelpClickListener {
        @Exposed
        void onHelpClicked();
    }

    private Integer scrimColor;
    private Integer scrimAlpha;
    private Integer panelColor;
    private Integer buttonColor;
    private Integer searchButtonColor;
    private Integer textColor;
    private Typeface textTypeFace;
    private String titleText;
    private String subtitleText;
    private String hintTitleText;
    private String hintSubtitleText;
    private String helpURL;
    private VoiceSearchUIHelpClickListener voiceSearchUIHelpClickListener;
    private boolean useBlackAttributionImage;

    /**
     * The colour behind the panel, over the calling screen.
     */
    @Exposed
    public Integer getScrimColor() {
        return scrimColor;
    }

    @Exposed
    public void setScrimColor(Integer scrimColor) {
        this.scrimColor = scrimColor;
    }

    /**
     * The scrim's alpha, 0 (clear) to 255 (opaque).
     */
    @Exposed
    public Integer getScrimAlpha() {
        return scrimAlpha;
    }

    @Exposed
    public void setScrimAlpha(Integer scrimAlpha) {
        this.scrimAlpha = scrimAlpha;
    }

    @Exposed
    public Integer getPanelColor() {
        return panelColor;
    }

    @Exposed
    public void setPanelColor(Integer panelColor) {
        this.panelColor = panelColor;
    }

    /**
     * The colour of the close and help buttons.
     */
    @Exposed
    public Integer getButtonColor() {
        return buttonColor;
    }

    @Exposed
    public void setButtonColor(Integer buttonColor) {
        this.buttonColor = buttonColor;
    }

    /**
     * The colour of the search button and its volume pulse.
     */
    @Exposed
    public Integer getSearchButtonColor() {
        return searchButtonColor;
    }

    @Exposed
    public void setSearchButtonColor(Integer searchButtonColor) {
        this.searchButtonColor = searchButtonColor;
    }

    @Exposed
    public Integer getTextColor() {
        return textColor;
    }

    @Exposed
    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }

    @Exposed
    public Typeface getTextTypeFace() {
        return textTypeFace;
    }

    @Exposed
    public void setTextTypeFace(Typeface textTypeFace) {
        this.textTypeFace = textTypeFace;
    }

    /**
     * The status title shown while listening.
     */
    @Exposed
    public String getTitleText() {
        return titleText;
    }

    @Exposed
    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    /**
     * The status subtitle shown while listening; used only with a title.
     */
    @Exposed
    public String getSubtitleText() {
        return subtitleText;
    }

    @Exposed
    public void setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
    }

    /**
     * The title shown when nothing has been heard shortly after the screen opens.
     */
    @Exposed
    public String getHintTitleText() {
        return hintTitleText;
    }

    @Exposed
    public void setHintTitleText(String hintTitleText) {
        this.hintTitleText = hintTitleText;
    }

    /**
     * The subtitle shown with the hint title; used only with a hint title.
     */
    @Exposed
    public String getHintSubtitleText() {
        return hintSubtitleText;
    }

    @Exposed
    public void setHintSubtitleText(String hintSubtitleText) {
        this.hintSubtitleText = hintSubtitleText;
    }

    /**
     * The page the help button opens when no help click listener is set.
     */
    @Exposed
    public String getHelpURL() {
        return helpURL;
    }

    @Exposed
    public void setHelpURL(String helpURL) {
        this.helpURL = helpURL;
    }

    @Exposed
    public VoiceSearchUIHelpClickListener getVoiceSearchUIHelpClickListener() {
        return voiceSearchUIHelpClickListener;
    }

    @Exposed
    public void setVoiceSearchUIHelpClickListener(VoiceSearchUIHelpClickListener voiceSearchUIHelpClickListener) {
        this.voiceSearchUIHelpClickListener = voiceSearchUIHelpClickListener;
    }

    /**
     * Whether the attribution is shown in black, for light panels, instead of white.
     */
    @Exposed
    public boolean isUseBlackAttributionImage() {
        return useBlackAttributionImage;
    }

    @Exposed
    public void setUseBlackAttributionImage(boolean useBlackAttributionImage) {
        this.useBlackAttributionImage = useBlackAttributionImage;
    }
}
