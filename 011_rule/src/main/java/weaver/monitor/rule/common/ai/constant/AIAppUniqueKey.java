package weaver.monitor.rule.common.ai.constant;

/**
 * The keys of the AI applications the console asks.
 */
public class AIAppUniqueKey {
    public static final String SAAS_APPUNIQUEKEY_IPREQUEST = "ipRequest";
    public static final String SAAS_APPUNIQUEKEY_AKARNSOLUTION = "akarnSolution";
}
