package converter;

import bc.h0_2;

import l4.t_2;

import vc.f_2;

final class JsonResponseBodyConverter<T> implements f_2<h0_2, T> {
	private final t_2 adapter;

	JsonResponseBodyConverter(t_2 adapter) {
		this.adapter = adapter;
	}

	@Override
	public T convert(h0_2 value) throws r4.f_2 {
		try {
			return adapter.k(value.c());
		} finally {
			value.close();
		}
	}
}
