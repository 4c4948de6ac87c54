package y4;

import com.fasterxml.jackson.databind.ser.std.MapSerializer;

import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.PropertyFilter;

/**
 * Writes the Map returned by a getter through either d, when the serializer is a MapSerializer, or the
 * general serializer c.
 */
public class a_2
{
    protected final BeanProperty a;

    protected final AnnotatedMember b;
    
    protected JsonSerializer<Object> c;

    
    protected MapSerializer d;

    public a_2(BeanProperty property,
    AnnotatedMember getter, JsonSerializer<?> serializer)
    {
        this.b = getter;
        this.a = property;
        c = (JsonSerializer<Object>) serializer;
        // d is set only for a MapSerializer serializer, and b and c prefer it over c.
        if (serializer instanceof MapSerializer) {
            d = (MapSerializer)serializer;
        }
    }

    /**
     * Passes the OVERRIDE_PUBLIC_ACCESS_MODIFIERS setting of the configuration on to the getter.
     */
    public void a(SerializationConfig config)
    {
        b.fixAccess(config.isEnabled(MapperFeature.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
    }

    /**
     * Same as c, except d also gets the filter.
     */
    public void b(Object bean, JsonGenerator gen, SerializerProvider provider,
        PropertyFilter filter) throws Exception
    {
        Object value = b.getValue(bean);
        // A null Map writes nothing.
        if (value == null) { return; }
        if (!(value instanceof Map<?,?>)) {
            provider.reportBadDefinition(a.getType(),
                    String.format("Value returned by 'any-getter' (%s()) not java.util.Map but %s",
                            b.getName(), value.getClass().getName()));
        }
        if (d != null) {
            d.serializeFilteredAnyProperties(provider, gen, bean, (Map<?,?>) value, 
                    filter,
                    null);
            return;
        }
        // Otherwise use the general serializer
        c.serialize(value, gen, provider);
    }

    public void c(Object bean, JsonGenerator gen, SerializerProvider provider) throws Exception
    {
        Object value = b.getValue(bean);
        if (value == null) { return; }
        if (!(value instanceof Map<?,?>)) {
            provider.reportBadDefinition(a.getType(),
                    String.format("Value returned by 'any-getter' %s() not java.util.Map but %s",
                            b.getName(), value.getClass().getName()));
        }
        if (d != null) {
            d.serializeFields((Map<?,?>) value, gen, provider);
            return;
        }
        // Otherwise use the general serializer
        c.serialize(value, gen, provider);
    }

    public void d(SerializerProvider provider) throws Exception {
        // Only a ContextualSerializer is swapped for the one handlePrimaryContextualization returns;
        // d is updated if the new one is a MapSerializer.
        if (c instanceof ContextualSerializer) {
            JsonSerializer resolved = provider.handlePrimaryContextualization(c, a);
            c = resolved;
            if (resolved instanceof MapSerializer) {
                d = (MapSerializer)resolved;
            }
        }
    }
}
