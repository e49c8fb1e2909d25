package com.mellelia.jackpot;

/**
 * The default class of JackpotActivity's lifecycle dispatch. It has no static lifecycle methods,
 * so the dispatch skips it; the classes named in the manifest's meta-data do the work.
 */
public class JackpotActivityCallback {
}
