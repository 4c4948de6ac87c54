package converter;

import bc.f0_2;
import bc.h0_2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

import l4.j_2;
import l4.s_2;

import vc.f_2;
import vc.u_2;

public final class JsonConverterFactory extends f_2.a_2 {
	private final s_2 mapper;

	private JsonConverterFactory(s_2 mapper) {
		this.mapper = mapper;
	}

	/**
	 * Uses a fresh default s_2. Pass a configured one to createWithMapper instead.
	 */
	public static JsonConverterFactory create() {
		return createWithMapper(new s_2());
	}

	public static JsonConverterFactory createWithMapper(s_2 mapper) {
		// Fails here with a message, so a null mapper never reaches converter creation.
		Objects.requireNonNull(mapper, "mapper == null");
		return new JsonConverterFactory(mapper);
	}

	@Override
	public f_2<?, f0_2> c(Type type,
			Annotation[] unused,
			Annotation[] unused2, u_2 unused3) {
		// Every call builds a new converter. The annotations and the u_2 argument are not
		// consulted.
		j_2 javaType = mapper.l().E(type);
		return new JsonRequestBodyConverter<Object>(mapper.p(javaType));
	}

	@Override
	public f_2<h0_2, ?> d(Type type, Annotation[] unused,
			u_2 unused2) {
		j_2 javaType = mapper.l().E(type);
		return new JsonResponseBodyConverter<Object>(mapper.n(javaType));
	}
}
