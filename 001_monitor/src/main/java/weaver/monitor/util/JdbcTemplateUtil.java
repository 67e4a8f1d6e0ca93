package weaver.monitor.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.bean.PageInfo;

/**
 * Queries on the monitor's own database through the context's JdbcTemplate.
 */
public class JdbcTemplateUtil {

    /**
     * Rows of one page (page counts from 1) of sql, using LIMIT/OFFSET.
     */
    public static <T> PageInfo<T> queryListForPage(String sql, Object[] params, RowMapper<T> rowMapper, int page, int size) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Object> args = new ArrayList<>();
        if (params != null) {
            args.addAll(Arrays.asList(params));
        }
        args.add(size);
        args.add((Math.max(page, 1) - 1) * size);
        PageInfo<T> pageInfo = new PageInfo<>();
        pageInfo.setContent(jdbcTemplate.query(sql + " limit ? offset ?", rowMapper, args.toArray()));
        return pageInfo;
    }

    /**
     * The product of the monitor's database, read once from the data source's JDBC url.
     */
    public static class DataBaseName {

        private static volatile String url;

        private static String getUrl() {
            if (url == null) {
                try (Connection connection = SpringContextUtil.getBean(DataSource.class).getConnection()) {
                    url = connection.getMetaData().getURL().toLowerCase();
                } catch (Exception e) {
                    throw new IllegalStateException("无法获取数据库连接信息", e);
                }
            }
            return url;
        }

        public static boolean isH2() {
            return getUrl().startsWith("jdbc:h2:");
        }

        public static boolean isMysql() {
            return getUrl().startsWith("jdbc:mysql:") || getUrl().startsWith("jdbc:mariadb:");
        }
    }
}
