/*
 * Loads the bundled icon.png once, when the class initializes, and applies it to a window and,
 * where the platform offers it, to the taskbar; if the resource is missing or unreadable, the icon
 * stays null and apply does nothing.
 */
package fr.brariren.desktop;

import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Window;
import java.io.IOException;

import javax.imageio.ImageIO;

final class AppIcon {

    private static final Image ICON = load();

    private static Image load() {
        try (var input = AppIcon.class.getResourceAsStream("icon.png")) {
            return input == null ? null : ImageIO.read(input);
        } catch (IOException error) {
            return null;
        }
    }

    static void apply(Window window) {
        if (ICON == null) {
            return;
        }
        window.setIconImage(ICON);
        // The window icon is already set at this point, so a taskbar that refuses the call is
        // simply ignored.
        try {
            if (Taskbar.isTaskbarSupported()) {
                var taskbar = Taskbar.getTaskbar();
                if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                    taskbar.setIconImage(ICON);
                }
            }
        } catch (UnsupportedOperationException | SecurityException ignored) {
        }
    }
}
