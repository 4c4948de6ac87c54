/*
 * Parses a response body into the target type with the given Jackson reader, reading it as a
 * character stream.
 */
package converter;

import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class JsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
	private final ObjectReader adapter;

	JsonResponseBodyConverter(ObjectReader adapter) {
		this.adapter = adapter;
	}

	@Override
	public T convert(ResponseBody value) throws IOException {
		try {
			return adapter.readValue(value.charStream());
		} finally {
			// The body is closed whether parsing succeeds or throws, so its resources are always
			// released.
			value.close();
		}
	}
}
