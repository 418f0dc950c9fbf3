package com.torlevo;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torlevo";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 437;
    public static final String VERSION_NAME = "4.3.7";

    // Algorand configuration
    public static final String ALGORAND_API_TOKEN = "";
    public static final String ALGORAND_SERVER_URL = "https://testnet-api.algonode.cloud";
    public static final String ALGORAND_PORT = "443";
}
