package com.telnemex.fabric1165;

import com.telnemex.core.bridge.PortalAssets;

/**
 * Fabric 1.16.5 assets — returns Russian fallback strings for the
 * handful of keys used by common UI chrome; unknown keys are returned as is.
 */
public class PortalAssetsFabric1165 implements PortalAssets {

    @Override
    public String getText(String key) {
        // A null key gives an empty string, not null.
        if (key == null) return "";
        switch (key) {
            case "server_unavailable":
                return "Сервер недоступен, попробуйте позже";
            case "welcome":
                return "Добро пожаловать в Портал Друзей!";
            case "license":
                return "Лицензия";
            case "pirate":
                return "Пиратка";
            case "continue":
                return "Продолжить";
            case "add_friend":
                return "Добавить друга";
            case "remove_friend":
                return "Удалить друга";
            case "retry":
                return "Повторить";
            case "skip":
                return "Пропустить";
            case "update_mod":
                return "Обновить мод";
            // Unknown keys come back unchanged, so callers display the key itself as text.
            default:
                return key;
        }
    }

    @Override
    public byte[] getTextureBytes(String textureKey) {
        // No textures are exposed as raw bytes.
        return new byte[0];
    }

    @Override
    public boolean hasTexture(String textureKey) {
        // Always false, consistent with getTextureBytes returning no data.
        return false;
    }
}
