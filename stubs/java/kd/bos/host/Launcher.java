// Stand-in for the host platform's part that creates a class by name and calls it: java Launcher CALL.json
package kd.bos.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Launcher {
    public static void main(String[] args) throws Exception {
        JSONObject call = JSON.parseObject(Files.readString(Paths.get(args[0])));
        try {
            System.out.println(JSON.toJSONString(run(call), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNonStringKeyAsString));
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            System.out.println(cause.getClass().getName() + ": " + cause.getMessage());
            System.exit(1);
        }
    }

    /** Creates the class with the "new" arguments and calls "method" with "args". */
    public static Object run(JSONObject call) throws Exception {
        Class<?> type = Class.forName(call.getString("class"));
        JSONArray ctorArgs = call.containsKey("new") ? call.getJSONArray("new") : new JSONArray();
        Object target = null;
        for (Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() == ctorArgs.size()) {
                target = c.newInstance(convert(c, ctorArgs));
            }
        }
        JSONArray callArgs = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(call.getString("method")) && m.getParameterCount() == callArgs.size()) {
                return m.invoke(target, convert(m, callArgs));
            }
        }
        throw new NoSuchMethodException(call.getString("method"));
    }

    private static Object[] convert(Executable e, JSONArray args) {
        Type[] types = e.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            if (types[i] == RequestContext.class) {
                values[i] = RequestContext.get();
            } else if (types[i] == DynamicObject.class && arg instanceof Map) {
                values[i] = DynamicObject.of(null, (Map<?, ?>) arg);
            } else if (types[i] == DynamicObjectCollection.class && arg instanceof List) {
                DynamicObjectCollection col = new DynamicObjectCollection();
                ((List<?>) arg).forEach(row -> col.add(DynamicObject.of(null, (Map<?, ?>) row)));
                values[i] = col;
            } else {
                values[i] = arg == null ? null : JSON.parseObject(JSON.toJSONString(arg), types[i]);
            }
        }
        return values;
    }
}
