package com.valsafen.api.io.stub;

/**
 * Names of the desktop's graphics section of a model file ({@code model.graphics}). The API keeps that
 * section as it is; only the desktop reads and writes its content.
 */
public final class Graphics {

    /**
     * No instances; only the nested enums are used.
     */
    private Graphics() {
    }

    /**
     * The first constant of each enum names its section; the rest name members within it.
     */
    public enum Field {
        graphics, objectDefaults, viewSettings, openMonitors
    }

    public enum PaneSettings {
        paneSettings, leftPaneExpanded, rightPaneExpanded, scenarioPaneExpanded, selectedRiskObject
    }

    public enum WindowSettings {
        windowSettings, preferredScreen, preferredFrame, maximised, size, width, height, position, x, y
    }

    public enum CanvasData {
        canvasData
    }
}
