package weaver.monitor.upgrade.adapter.repository.impl;

import java.util.List;

import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.repository.UpPackageFileRepository;
import weaver.monitor.upgrade.infrastructure.mapper.UpPackageFileMapper;

/**
 * The upgrade packages in the monitor's table up_package_file.
 */
public class UpPackageFileRepositoryImpl implements UpPackageFileRepository {
    private final UpPackageFileMapper mapper = new UpPackageFileMapper();

    @Override
    public void insertOrUpdateInEm(UpPackageFile upPackageFile) {
        mapper.insertOrUpdateInEm(upPackageFile);
    }

    @Override
    public UpPackageFile getByPgCode(String pgCode) {
        return mapper.getByPgCodeInEm(pgCode);
    }

    @Override
    public List<UpPackageFile> getAllPackages(UpPackageFile.PackageStatusEnum status) {
        return mapper.getAllInEm(status);
    }

    @Override
    public boolean changePacakgeStatusInEm(UpPackageFile.PackageStatusEnum status, String pgCode) {
        return mapper.changeStatusInEm(status, pgCode) > 0;
    }

    @Override
    public void deletePackageByPgFileName(String pgFileName) {
        mapper.deleteByPgFileName(pgFileName);
    }

    @Override
    public void updatePgTypeByPgCode(String pgCode, int pgType) {
        mapper.updatePgTypeByPgCode(pgCode, pgType);
    }
}
