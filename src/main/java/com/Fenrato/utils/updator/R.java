package com.Fenrato.utils.updator;

final public class R {
	private R() {}
}
