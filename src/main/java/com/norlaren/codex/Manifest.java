package com.norlaren.codex;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Mirrors the C2D_MESSAGE permission declared in AndroidManifest.xml for GCM delivery.
         */
        public static final String C2D_MESSAGE="com.norlaren.codex.permission.C2D_MESSAGE";
    }
}
