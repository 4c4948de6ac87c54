/*
 * Retrofit converter factory that writes request bodies and parses response bodies as JSON using
 * one shared Jackson ObjectMapper. For each declared type it builds a JavaType from the mapper's
 * type factory. It then wraps a writer or reader bound to that type in JsonRequestBodyConverter or
 * JsonResponseBodyConverter.
 */
package converter;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class JsonConverterFactory extends Converter.Factory {
	private final ObjectMapper mapper;

	private JsonConverterFactory(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	/**
	 * Uses a fresh default ObjectMapper. Pass a configured one to createWithMapper instead.
	 */
	public static JsonConverterFactory create() {
		return createWithMapper(new ObjectMapper());
	}

	public static JsonConverterFactory createWithMapper(ObjectMapper mapper) {
		// A null mapper fails here with a NullPointerException whose message is "mapper == null",
		// not later during a conversion.
		Objects.requireNonNull(mapper, "mapper == null");
		return new JsonConverterFactory(mapper);
	}

	@Override
	public Converter<?, RequestBody> requestBodyConverter(Type type,
			Annotation[] unused,
			Annotation[] unused2, Retrofit unused3) {
		// Every call builds a new converter. The annotations and the Retrofit argument are not
		// consulted.
		JavaType javaType = mapper.getTypeFactory().constructType(type);
		return new JsonRequestBodyConverter<Object>(mapper.writerFor(javaType));
	}

	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] unused,
			Retrofit unused2) {
		JavaType javaType = mapper.getTypeFactory().constructType(type);
		// As on the request side, each call builds a new converter around a type-specific reader,
		// and the annotations are not consulted.
		return new JsonResponseBodyConverter<Object>(mapper.readerFor(javaType));
	}
}
