/*
 * Holds the classpath paths and the Russian and English heading strings for one legal document,
 * and its two static factories build the fixed terms-of-service and privacy-policy sets. Every
 * field is public final and set only in the constructor, so an instance does not change after it
 * is built.
 */
package com.telnemex.core.portal;

/**
 * Единственная точка настройки двух юридических документов: TosScreen
 * и PrivacyScreen. Один класс-экран, два документа, отличающихся данными.
 */
public final class LegalDocConfig {

    /**
     * Both paths start with "/", so a class-relative getResourceAsStream resolves them from the
     * classpath root rather than from this package.
     */
    public final String resourcePathRu;
    public final String resourcePathEn;

    public final String titlePrimaryRu;
    public final String titlePrimaryEn;
    public final String subtitlePrimaryRu;
    public final String subtitlePrimaryEn;

    /** Заголовок секции с полным текстом — «Полный текст…». */
    public final String titleDetailsRu;
    public final String titleDetailsEn;

    /**
     * Arguments come in Russian-then-English pairs; all eight are Strings, so a swapped pair still
     * compiles and only shows up as wrong text on screen.
     */
    public LegalDocConfig(String resourcePathRu, String resourcePathEn,
                          String titlePrimaryRu, String titlePrimaryEn,
                          String subtitlePrimaryRu, String subtitlePrimaryEn,
                          String titleDetailsRu, String titleDetailsEn) {
        this.resourcePathRu = resourcePathRu;
        this.resourcePathEn = resourcePathEn;
        this.titlePrimaryRu = titlePrimaryRu;
        this.titlePrimaryEn = titlePrimaryEn;
        this.subtitlePrimaryRu = subtitlePrimaryRu;
        this.subtitlePrimaryEn = subtitlePrimaryEn;
        this.titleDetailsRu = titleDetailsRu;
        this.titleDetailsEn = titleDetailsEn;
    }

    public static LegalDocConfig tos() {
        return new LegalDocConfig(
                "/myfriends/tos_ru.md",
                "/myfriends/tos_en.md",
                "Условия использования PortalFriends",
                "PortalFriends Terms of Service",
                "Перед началом просим Вас ознакомиться с нашей политикой",
                "Please review our terms before continuing",
                "Полный текст Условий использования",
                "Full Terms of Service");
    }

    /**
     * PrivacyScreen passes this set into TosScreen, so the privacy screen differs from the terms
     * screen only by these values.
     */
    public static LegalDocConfig privacy() {
        return new LegalDocConfig(
                "/myfriends/privacy_ru.md",
                "/myfriends/privacy_en.md",
                "Политика конфиденциальности PortalFriends",
                "PortalFriends Privacy Policy",
                "Что и зачем мы храним — кратко и без юр. формальностей",
                "What we collect and why — in plain language",
                "Полный текст Политики конфиденциальности",
                "Full Privacy Policy");
    }
}
