/*
 * Supplies the portal's UI strings from a fixed in-code table of Russian texts and reports that no
 * textures are available.
 */
package com.telnemex.fabric1182;

import com.telnemex.core.bridge.PortalAssets;

public class PortalAssetsFabric1182 implements PortalAssets {

    @Override
    public String getText(String key) {
        // Null maps to "", and any key not in the table is returned unchanged, so an unlisted key
        // is displayed as its raw text.
        if (key == null) return "";
        switch (key) {
            case "welcome":             return "Добро пожаловать в Портал Друзей!";
            case "license":             return "Лицензия";
            case "pirate":              return "Пиратка";
            case "continue":            return "Продолжить";
            case "add_friend":          return "Добавить друга";
            case "remove_friend":       return "Удалить друга";
            case "retry":               return "Повторить";
            case "skip":                return "Пропустить";
            case "server_unavailable":  return "Сервер недоступен, попробуйте позже";
            case "update_mod":          return "Обновить мод";
            default:                    return key;
        }
    }

    @Override
    public byte[] getTextureBytes(String textureKey) {
        // This always returns an empty array, which matches hasTexture returning false for every
        // key.
        return new byte[0];
    }

    @Override
    public boolean hasTexture(String textureKey) {
        return false;
    }
}
