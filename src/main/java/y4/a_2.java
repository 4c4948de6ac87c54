package y4;

import a5.u_2;

import java.util.Map;

import c4.g_2;
import l4.b0_2;
import l4.d_2;
import l4.o_2;
import l4.q_2;
import l4.z_2;
import t4.h_2;

/**
 * Writes the Map returned by a getter through either d, when the serializer is a u_2, or the
 * general serializer c.
 */
public class a_2
{
    protected final d_2 a;

    protected final h_2 b;
    
    protected o_2<Object> c;

    
    protected u_2 d;

    public a_2(d_2 property,
    h_2 getter, o_2<?> serializer)
    {
        this.b = getter;
        this.a = property;
        c = (o_2<Object>) serializer;
        // d is set only for a u_2 serializer, and b and c prefer it over c.
        if (serializer instanceof u_2) {
            d = (u_2)serializer;
        }
    }

    /**
     * Passes the OVERRIDE_PUBLIC_ACCESS_MODIFIERS setting of the configuration on to the getter.
     */
    public void a(z_2 config)
    {
        b.i(config.D(q_2.OVERRIDE_PUBLIC_ACCESS_MODIFIERS));
    }

    /**
     * Same as c, except d also gets the filter.
     */
    public void b(Object bean, g_2 gen, b0_2 provider,
        m_2 filter)
    {
        Object value = b.n(bean);
        // A null Map writes nothing.
        if (value == null) { return; }
        if (!(value instanceof Map<?,?>)) {
            provider.r(a.getType(),
                    String.format("Value returned by 'any-getter' (%s()) not java.util.Map but %s",
                            b.d(), value.getClass().getName()));
        }
        if (d != null) {
            d.K(provider, gen, bean, (Map<?,?>) value, 
                    filter,
                    null);
            return;
        }
        // Otherwise use the general serializer
        c.f(value, gen, provider);
    }

    public void c(Object bean, g_2 gen, b0_2 provider)
    {
        Object value = b.n(bean);
        if (value == null) { return; }
        if (!(value instanceof Map<?,?>)) {
            provider.r(a.getType(),
                    String.format("Value returned by 'any-getter' %s() not java.util.Map but %s",
                            b.d(), value.getClass().getName()));
        }
        if (d != null) {
            d.I((Map<?,?>) value, gen, provider);
            return;
        }
        // Otherwise use the general serializer
        c.f(value, gen, provider);
    }

    public void d(b0_2 provider) {
        // Only an i_2 serializer is swapped for the one provider.f0 returns; d is updated if the
        // new one is a u_2.
        if (c instanceof i_2) {
            o_2 resolved = provider.f0(c, a);
            c = resolved;
            if (c instanceof u_2) {
                d = (u_2)c;
            }
        }
    }
}
