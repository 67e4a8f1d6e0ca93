package weaver.monitor.rule.common.ui.services.aroundInstall;

/**
 * wkhtmltopdf, which turns pages into PDF, on the machines of the E10 services.
 */
public class WkhtmltopdfInstallHelper extends AroundInstallHelper {

    public WkhtmltopdfInstallHelper() {
        super("wkhtmltopdf", "wkhtmltopdf", "wkhtmltopdf.tar.gz");
    }
}
