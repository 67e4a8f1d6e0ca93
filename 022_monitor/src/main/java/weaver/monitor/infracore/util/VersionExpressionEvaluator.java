package weaver.monitor.infracore.util;

import java.util.Map;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Evaluates a jar rule's condition, e.g. weaver_common_jar &gt;= "00001.00002" &amp;&amp; !(x == "0"):
 * names are the jars (their versions from the map), versions compare as text (padded by the
 * caller), with &amp;&amp;, ||, ! and brackets. A condition that does not parse or names an unknown jar
 * throws.
 */
class VersionExpressionEvaluator {
    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    static boolean evaluate(String condition, Map<String, String> versions) {
        StandardEvaluationContext context = new StandardEvaluationContext(versions);
        context.addPropertyAccessor(new MapAccessor());
        Boolean result = PARSER.parseExpression(condition).getValue(context, Boolean.class);
        return Boolean.TRUE.equals(result);
    }
}
