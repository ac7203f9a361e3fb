/*
 * Plain serializable holder of five int settings, two limits and three colours, each read and
 * written only through its own getter and setter. Because it is Serializable, the whole object can
 * travel as one Intent extra and be read back as a single value.
 */
package de.melrobex.imagepicker.utils;

import java.io.Serializable;

/**
 * Settings handed to GalleryActivity and MultiCameraActivity under the extra "PARAMS": how many
 * pictures may be picked or taken, and the colours of the title bar and the buttons.
 */
public class Params implements Serializable {
    /**
     * Every field starts at 0 until its setter is called. Nothing here checks that a limit is
     * positive or that a colour is a valid ARGB value.
     */
    private int captureLimit;
    private int pickerLimit;
    private int toolbarColor;
    private int actionButtonColor;
    private int buttonTextColor;

    public int getCaptureLimit() {
        return captureLimit;
    }

    public void setCaptureLimit(int captureLimit) {
        this.captureLimit = captureLimit;
    }

    public int getPickerLimit() {
        return pickerLimit;
    }

    public void setPickerLimit(int pickerLimit) {
        this.pickerLimit = pickerLimit;
    }

    public int getToolbarColor() {
        return toolbarColor;
    }

    public void setToolbarColor(int toolbarColor) {
        this.toolbarColor = toolbarColor;
    }

    public int getActionButtonColor() {
        return actionButtonColor;
    }

    public void setActionButtonColor(int actionButtonColor) {
        this.actionButtonColor = actionButtonColor;
    }

    public int getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(int buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }
}
