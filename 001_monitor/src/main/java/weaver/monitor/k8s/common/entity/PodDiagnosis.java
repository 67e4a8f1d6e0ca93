package weaver.monitor.k8s.common.entity;

import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1PodStatus;

import java.util.List;

/**
 * A pod and its warning events, written out like "kubectl describe pod".
 */
public class PodDiagnosis {

    private final V1Pod pod;
    private final List<CoreV1Event> events;

    public PodDiagnosis(V1Pod pod, List<CoreV1Event> events) {
        this.pod = pod;
        this.events = events;
    }

    public String toDescribeStyle() {
        StringBuilder sb = new StringBuilder();
        V1ObjectMeta meta = pod.getMetadata();
        V1PodStatus status = pod.getStatus();
        if (meta != null) {
            line(sb, "Name", meta.getName());
            line(sb, "Namespace", meta.getNamespace());
            line(sb, "Start Time", meta.getCreationTimestamp());
            line(sb, "Labels", meta.getLabels());
        }
        if (pod.getSpec() != null) {
            line(sb, "Node", pod.getSpec().getNodeName());
        }
        if (status != null) {
            line(sb, "Status", status.getPhase());
            line(sb, "Reason", status.getReason());
            line(sb, "Message", status.getMessage());
            line(sb, "IP", status.getPodIP());
        }
        sb.append("Containers:\n");
        if (pod.getSpec() != null) {
            for (V1Container container : pod.getSpec().getContainers()) {
                sb.append("  ").append(container.getName()).append(":\n");
                sb.append("    Image:          ").append(container.getImage()).append('\n');
                V1ContainerStatus cs = findStatus(status, container.getName());
                if (cs != null) {
                    sb.append("    State:          ").append(describeState(cs.getState())).append('\n');
                    sb.append("    Last State:     ").append(describeState(cs.getLastState())).append('\n');
                    sb.append("    Ready:          ").append(cs.getReady()).append('\n');
                    sb.append("    Restart Count:  ").append(cs.getRestartCount()).append('\n');
                }
            }
        }
        sb.append("Conditions:\n");
        if (status != null && status.getConditions() != null) {
            for (V1PodCondition condition : status.getConditions()) {
                sb.append("  ").append(condition.getType()).append("  ").append(condition.getStatus());
                if (condition.getReason() != null) {
                    sb.append("  ").append(condition.getReason());
                }
                sb.append('\n');
            }
        }
        sb.append("Events:\n");
        if (events == null || events.isEmpty()) {
            sb.append("  <none>\n");
        } else {
            sb.append("  Type     Reason     Count  Last Seen  Message\n");
            for (CoreV1Event event : events) {
                sb.append("  ").append(event.getType())
                        .append("  ").append(event.getReason())
                        .append("  ").append(event.getCount() == null ? 1 : event.getCount())
                        .append("  ").append(event.getLastTimestamp() != null ? event.getLastTimestamp() : event.getEventTime())
                        .append("  ").append(event.getMessage())
                        .append('\n');
            }
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String name, Object value) {
        sb.append(String.format("%-12s%s%n", name + ":", value == null ? "<none>" : value));
    }

    private static V1ContainerStatus findStatus(V1PodStatus status, String name) {
        if (status == null || status.getContainerStatuses() == null) {
            return null;
        }
        for (V1ContainerStatus cs : status.getContainerStatuses()) {
            if (name.equals(cs.getName())) {
                return cs;
            }
        }
        return null;
    }

    private static String describeState(V1ContainerState state) {
        if (state == null) {
            return "<none>";
        }
        if (state.getRunning() != null) {
            return "Running (started " + state.getRunning().getStartedAt() + ")";
        }
        if (state.getWaiting() != null) {
            return "Waiting (" + state.getWaiting().getReason() + ")";
        }
        if (state.getTerminated() != null) {
            return "Terminated (" + state.getTerminated().getReason() + ", exit code " + state.getTerminated().getExitCode() + ")";
        }
        return "<none>";
    }
}
