// Stand-in for the host platform's metadata cache: entity types from the classpath files metadata/<entity>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = CACHE.get(entity);
        if (type == null) {
            String text = read(entity);
            if (text == null) {
                throw new IllegalArgumentException("no metadata: " + entity);
            }
            type = new BillEntityType(entity, JSON.parseObject(text));
            CACHE.put(entity, type);
        }
        return type;
    }

    private static String read(String entity) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
