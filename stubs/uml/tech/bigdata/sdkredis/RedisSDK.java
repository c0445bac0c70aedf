// Stand-in for the maker's Redis SDK (not served by any registry): a Spring Data Redis cluster connection over Jedis.
package uml.tech.bigdata.sdkredis;

import java.util.Arrays;

import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisSDK {

    /**
     * @param nodes comma-separated host:port list of cluster nodes
     */
    public StringRedisTemplateExt cluster(String nodes) {
        JedisConnectionFactory factory = new JedisConnectionFactory(new RedisClusterConfiguration(Arrays.asList(nodes.split(","))));
        factory.afterPropertiesSet();
        return new StringRedisTemplateExt(factory);
    }
}
