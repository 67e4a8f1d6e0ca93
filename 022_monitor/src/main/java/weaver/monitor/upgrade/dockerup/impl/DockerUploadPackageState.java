package weaver.monitor.upgrade.dockerup.impl;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import weaver.monitor.upgrade.entity.DockerState;
import weaver.monitor.upgrade.microup.impl.UploadPackageState;

/**
 * The packages of the container task, uploaded and chosen as in the micro-service chain.
 */
public class DockerUploadPackageState extends DockerState {
    private final UploadPackageState uploadPackageState = new UploadPackageState();

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return uploadPackageState.uploadPackage(request);
    }

    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return uploadPackageState.weaverPackageUpNext(request);
    }
}
