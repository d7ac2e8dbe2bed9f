package qunar.api.json;

import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads JSON text into a given type with Jackson 2.
 */
public class JsonMapper {
    private final ObjectMapper mapper = new ObjectMapper();

    public <T> T readValue(String content, TypeReference<T> type) throws IOException {
        return mapper.readValue(content, type);
    }
}
