package weaver.monitor.bean;

import java.util.List;

import lombok.Data;

/**
 * One page of a query result.
 */
@Data
public class PageInfo<T> {
    private List<T> content;
}
