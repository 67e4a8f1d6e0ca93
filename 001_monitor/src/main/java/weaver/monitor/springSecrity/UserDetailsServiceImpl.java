package weaver.monitor.springSecrity;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.rule.common.mapper.MonitorUserMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * Loads a login of monitor_user with its permissions for Spring Security's password check.
 */
@Service
public class UserDetailsServiceImpl implements UserDetailsService {

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        MonitorUser user = SpringContextUtil.getBean(MonitorUserMapper.class)
                .selectOne(new LambdaQueryWrapper<MonitorUser>().eq(MonitorUser::getUserName, username));
        if (user == null) {
            throw new UsernameNotFoundException("用户名或密码错误");
        }
        List<String> permissions = new ArrayList<>();
        if (StringUtils.isNotBlank(user.getPerms())) {
            permissions = Arrays.stream(user.getPerms().split(",")).map(String::trim)
                    .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
        return new LoginUser(user, permissions);
    }
}
