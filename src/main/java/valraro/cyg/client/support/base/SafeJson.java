package valraro.cyg.client.support.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe JSON wrapper: a missing node reads as an empty wrapper and nothing throws.
 */
public class SafeJson {
    private final JsonElement element;
    private boolean error = false;

    public SafeJson() {
        this(JsonNull.INSTANCE);
    }

    private SafeJson(JsonElement element) {
        this.element = element == null ? JsonNull.INSTANCE : element;
    }

    /**
     * Text that is not a JSON object or array gives an empty wrapper with error set.
     */
    public SafeJson load(String text) {
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject() || parsed.isJsonArray()) {
                return new SafeJson(parsed);
            }
        } catch (Exception e) {
        }
        SafeJson json = new SafeJson();
        json.error = true;
        return json;
    }

    public boolean getError() {
        return error;
    }

    /**
     * True when the text parsed and this node exists.
     */
    public boolean getRight() {
        return !error && !element.isJsonNull();
    }

    public SafeJson o(String key) {
        if (element.isJsonObject()) {
            return new SafeJson(((JsonObject) element).get(key));
        }
        return new SafeJson();
    }

    public SafeJson a(String key) {
        return o(key);
    }

    public List<SafeJson> list(String key) {
        SafeJson array = a(key);
        List<SafeJson> list = new ArrayList<>();
        for (int i = 0; i < array.getSize(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    public SafeJson get(int index) {
        if (element.isJsonArray() && index >= 0 && index < ((JsonArray) element).size()) {
            return new SafeJson(((JsonArray) element).get(index));
        }
        return new SafeJson();
    }

    /**
     * Items of an array or members of an object, else 0.
     */
    public int getSize() {
        if (element.isJsonArray()) {
            return ((JsonArray) element).size();
        }
        if (element.isJsonObject()) {
            return ((JsonObject) element).size();
        }
        return 0;
    }

    /**
     * A primitive's bare value, JSON text for an object or array, "" for a missing or null node.
     */
    public String s() {
        if (element.isJsonNull()) {
            return "";
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        return element.toString();
    }

    public String s(String key) {
        return o(key).s();
    }

    public String string(String key) {
        return s(key);
    }

    /**
     * Numbers and numeric strings; -1 when the value is missing or not a number, so a missing
     * errorCode never reads as 0.
     */
    public int i(String key) {
        String value = s(key).trim();
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(value);
            } catch (NumberFormatException e2) {
                return -1;
            }
        }
    }

    /**
     * true, "true" or a non-zero number.
     */
    public boolean b(String key) {
        JsonElement value = o(key).element;
        if (!value.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive primitive = (JsonPrimitive) value;
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        String text = primitive.getAsString().trim();
        if (text.equalsIgnoreCase("true")) {
            return true;
        }
        try {
            return Double.parseDouble(text) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when the key is missing or its value is null.
     */
    public boolean isNull(String key) {
        return o(key).element.isJsonNull();
    }

    @Override
    public String toString() {
        return s();
    }
}
