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
 * Writes the Map returned by a getter through either mapSerializer, when the serializer is a MapSerializer,
 * or the general serializer.
 */
public class AnyGetterWriter
{
    protected final BeanProperty property;

    protected final AnnotatedMember accessor;
    
    protected JsonSerializer<Object> serializer;

    
    protected MapSerializer mapSerializer;

    public AnyGetterWriter(BeanProperty property,
    AnnotatedMember getter, JsonSerializer<?> serializer)
    {
        this.accessor = getter;
        this.property = property;
        this.serializer = (JsonSerializer<Object>) serializer;
        // mapSerializer is set only for a MapSerializer serializer, and the two writing methods prefer it.
        if (serializer instanceof MapSerializer) {
            mapSerializer = (MapSerializer)serializer;
        }
    }

    /**
     * Passes the OVERRIDE_PUBLIC_ACCESS_MODIFIERS setting of the configuration on to the getter.
     */
    public void fixAccess(SerializationConfig config)
    {
        accessor.fixAccess(config.isEnabled(MapperFeature.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
    }

    /**
     * Same as getAndSerialize, except mapSerializer also gets the filter.
     */
    public void getAndFilter(Object bean, JsonGenerator gen, SerializerProvider provider,
        PropertyFilter filter) throws Exception
    {
        Object value = accessor.getValue(bean);
        // A null Map writes nothing.
        if (value == null) { return; }
        if (!(value instanceof Map<?,?>)) {
            provider.reportBadDefinition(property.getType(),
                    String.format("Value returned by 'any-getter' (%s()) not java.util.Map but %s",
                            accessor.getName(), value.getClass().getName()));
        }
        if (mapSerializer != null) {
            mapSerializer.serializeFilteredAnyProperties(provider, gen, bean, (Map<?,?>) value, 
                    filter,
                    null);
            return;
        }
        // Otherwise use the general serializer
        serializer.serialize(value, gen, provider);
    }

    public void getAndSerialize(Object bean, JsonGenerator gen, SerializerProvider provider) throws Exception
    {
        Object value = accessor.getValue(bean);
        if (value == null) { return; }
        if (!(value instanceof Map<?,?>)) {
            provider.reportBadDefinition(property.getType(),
                    String.format("Value returned by 'any-getter' %s() not java.util.Map but %s",
                            accessor.getName(), value.getClass().getName()));
        }
        if (mapSerializer != null) {
            mapSerializer.serializeFields((Map<?,?>) value, gen, provider);
            return;
        }
        // Otherwise use the general serializer
        serializer.serialize(value, gen, provider);
    }

    public void resolve(SerializerProvider provider) throws Exception {
        // Only a ContextualSerializer is swapped for the one handlePrimaryContextualization returns;
        // mapSerializer is updated if the new one is a MapSerializer.
        if (serializer instanceof ContextualSerializer) {
            JsonSerializer resolved = provider.handlePrimaryContextualization(serializer, property);
            serializer = resolved;
            if (resolved instanceof MapSerializer) {
                mapSerializer = (MapSerializer)resolved;
            }
        }
    }
}
