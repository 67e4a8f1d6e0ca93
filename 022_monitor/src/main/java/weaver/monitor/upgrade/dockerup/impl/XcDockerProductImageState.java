package weaver.monitor.upgrade.dockerup.impl;

/**
 * The image step when the platform runs from its lib configuration packages (withJar): the
 * services' images are made and published from their install paths as in a docker deploy.
 */
public class XcDockerProductImageState extends DockerProductImageState {
}
