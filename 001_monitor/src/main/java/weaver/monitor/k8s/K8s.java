package weaver.monitor.k8s;

import weaver.monitor.k8s.api.K8sApiTools;

/**
 * The Kubernetes tools the rules use for services deployed in containers. K8sApiTools reaches the
 * API server the kubeconfig (KUBECONFIG, ~/.kube/config) or the pod's service account names.
 */
public class K8s {

    public static final KubernetesTools K8S_COMMON_TOOLS = K8sApiTools.getInstance();
}
