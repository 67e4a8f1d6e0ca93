package weaver.monitor.upgrade.domain.repository;

import java.util.List;

import weaver.monitor.upgrade.domain.UpPackageFile;

/**
 * The upgrade packages kept by the monitor.
 */
public interface UpPackageFileRepository {

    void insertOrUpdateInEm(UpPackageFile upPackageFile);

    UpPackageFile getByPgCode(String pgCode);

    List<UpPackageFile> getAllPackages(UpPackageFile.PackageStatusEnum status);

    boolean changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum status, String pgCode);

    void deletePackageByPgFileName(String pgFileName);

    void updatePgTypeByPgCode(String pgCode, int pgType);
}
