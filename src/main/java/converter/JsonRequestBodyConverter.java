package converter;

import bc.a0_2;
import bc.f0_2;

import l4.u_2;

import vc.f_2;

final class JsonRequestBodyConverter<T> implements f_2<T, f0_2> {
	/**
	 * Every body is labelled JSON in UTF-8, whatever the value.
	 */
	private static final a0_2 MEDIA_TYPE = a0_2
			.e("application/json; charset=UTF-8");
	private final u_2 adapter;

	JsonRequestBodyConverter(u_2 adapter) {
		this.adapter = adapter;
	}

	@Override
	public f0_2 convert(T value) {
		// The whole value is serialized to bytes before the body is built.
		byte[] content = adapter.i(value);
		return f0_2.d(MEDIA_TYPE, content);
	}
}
