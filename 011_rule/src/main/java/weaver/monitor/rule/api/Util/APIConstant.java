package weaver.monitor.rule.api.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The IDs of acquireAllServiceAPI.json that push the platform's data to other modules: the data
 * model's check refresh, the cloud store's ecode data and the contract module's ebuilder data.
 */
public class APIConstant {

    public static final Set<String> IDSET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "2580807dae5e4f15ba3471a1119854563", "1fc0807dae5e4f15ba3471a11198506a", "3fc0807dae5e4f15ba3471a111982369")));
}
