package com.sz.tci.blekds;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings("ALL")
public final class BuildConfig {

}
