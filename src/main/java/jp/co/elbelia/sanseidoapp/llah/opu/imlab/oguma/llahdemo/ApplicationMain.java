/*
 * Static fields hold one LLAH activity, communication object and technical settings for the whole
 * process.
 */
package jp.co.elbelia.sanseidoapp.llah.opu.imlab.oguma.llahdemo;

/**
 * LLAH画面で共有する状態
 */
public class ApplicationMain {
    public static LLAHActivity mainActivity;
    public static Communication communication;
    public static TechnicalSetting technicalSetting;
}
