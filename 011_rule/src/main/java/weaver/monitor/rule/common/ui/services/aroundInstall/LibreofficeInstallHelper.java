package weaver.monitor.rule.common.ui.services.aroundInstall;

/**
 * LibreOffice (soffice), which converts the documents, on the machines of the E10 services.
 */
public class LibreofficeInstallHelper extends AroundInstallHelper {

    public LibreofficeInstallHelper() {
        super("libreoffice", "soffice", "libreoffice.tar.gz");
    }
}
