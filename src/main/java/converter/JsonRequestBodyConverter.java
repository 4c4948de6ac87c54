/*
 * Turns a value into a JSON request body by writing it to bytes with the given Jackson writer and
 * marking those bytes with an application/json UTF-8 media type.
 */
package converter;

import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

final class JsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
	private static final MediaType MEDIA_TYPE = MediaType
			.get("application/json; charset=UTF-8");
	private final ObjectWriter adapter;

	JsonRequestBodyConverter(ObjectWriter adapter) {
		this.adapter = adapter;
	}

	@Override
	public RequestBody convert(T value) throws IOException {
		// The whole value is serialized into memory before the body is created, and Jackson write
		// errors surface from convert as IOException.
		byte[] content = adapter.writeValueAsBytes(value);
		return RequestBody.create(MEDIA_TYPE, content);
	}
}
