package com.evrevo.common.i;

public interface Converter<I, O> {

    O apply(I input);
}
