package weaver.monitor.rule.common.ui.services.aroundInstall;

/**
 * Google Chrome, which renders pages headless, on the machines of the E10 services.
 */
public class GoogleChromeInstallHelper extends AroundInstallHelper {

    public GoogleChromeInstallHelper() {
        super("google-chrome", "google-chrome", "google-chrome.tar.gz");
    }
}
