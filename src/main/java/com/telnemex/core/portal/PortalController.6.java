package com.telnemex.core.portal;

import com.telnemex.core.bridge.MouseState;
import com.telnemex.core.bridge.UiCanvas;
import com.telnemex.protocol.dto.AuthRegisterResponse;

/**
 * PortalController — mod-side UI for the "Portal Friends" screens
 * (welcome screen with license choice and policy consent).
 */
public class PortalController {
    
    /**
     * Volatile so a write from another thread is visible to the render pass on its next frame.
     */
    private volatile boolean onboardingInProgress = false;
    
    // ====== Portal Welcome Screen State ======
    private boolean welcomeTosCheckboxChecked = false;     // TOS consent (required)
    private boolean welcomePrivacyCheckboxChecked = false; // PP consent (required)
    private AuthRegisterResponse authResponse;             // Cached registration response
    
    /**
     * Only 1 and 2 are treated as a choice; every other value means nothing is selected.
     */
    private int selectedLicenseType = -1;  // -1=none, 1=licence, 2=pirate
    private int welcomeTopY;         // Dynamic Y based on screen height
    
    // Click bounds cached during draw
    private int welcomeLicBtnX, welcomeLicBtnY, welcomeLicBtnW;
    /**
     * The pirate button has no Y or height field of its own. It shares welcomeLicBtnY and
     * welcomeBtnHeight with the license button.
     */
    private int welcomePirBtnX, welcomePirBtnW;
    private int welcomeContBtnX, welcomeContBtnY, welcomeContBtnW;
    private int welcomeBtnHeight;
    private boolean welcomeContBtnVisible;
    
    // TOS / Privacy checkbox + "Открыть" button bounds (4 clickable areas)
    private int welcomeTosCheckboxX, welcomeTosCheckboxY, welcomeTosCheckboxW, welcomeTosCheckboxH;
    private int welcomeTosOpenBtnX, welcomeTosOpenBtnY, welcomeTosOpenBtnW, welcomeTosOpenBtnH;
    private int welcomePrivacyCheckboxX, welcomePrivacyCheckboxY, welcomePrivacyCheckboxW, welcomePrivacyCheckboxH;
    private int welcomePrivacyOpenBtnX, welcomePrivacyOpenBtnY, welcomePrivacyOpenBtnW, welcomePrivacyOpenBtnH;
    private long welcomePrivacyOpenPressedAtMs = 0L;
    
    // "В главное меню" button bounds
    private int welcomeBackBtnX, welcomeBackBtnY, welcomeBackBtnW, welcomeBackBtnH;
    
    // Last-click timestamps for animation
    private long welcomeLicPressedAtMs = 0L;
    private long welcomePirPressedAtMs = 0L;
    /**
     * Press timestamp for the TOS row's "Открыть" button. The privacy row keeps its own in
     * welcomePrivacyOpenPressedAtMs.
     */
    private long welcomeOpenPressedAtMs = 0L;
    private long welcomeContPressedAtMs = 0L;
    private long welcomeBackPressedAtMs = 0L;
    
    private void renderWelcomeScreen(UiCanvas canvas) {
        int sw = canvas.screenWidth();
        int sh = canvas.screenHeight();
        
        // Opaque dark background
        canvas.drawRect(0, 0, sw, sh, 0xFF2B2B2B);
        
        // Compute top Y of the layout from the screen height
        int topY = welcomeTopY(sh);
        // Keeps the top Y from the latest frame, since it changes with screen height.
        welcomeTopY = topY;
        long now = System.currentTimeMillis();
        
        // Title: "Добро пожаловать в Портал Друзей!"
        String titleA = "Добро пожаловать в ";
        String titleB = "Портал Друзей!";
        drawCenteredTwoColor(canvas, sw, topY + 0, titleA, 0xFFFFFFFF, titleB, 0xFF26C6DA);
        
        // Subtitle
        String subtitle = "Общайся, веселись и находи новых друзей — прямо в Minecraft!";
        int subW = canvas.measureTextWidth(subtitle);
        canvas.drawText(subtitle, (sw - subW) / 2, topY + 16, 0xFFAAAAAA);
        
        // "Твоя личная социальная сеть, встроенная прямо в любимую игру."
        String tagline = "Твоя личная социальная сеть, встроенная прямо в любимую игру.";
        int tagW = canvas.measureTextWidth(tagline);
        canvas.drawText(tagline, (sw - tagW) / 2, topY + 28, 0xFFAAAAAA);
        
        // Decorative divider
        String divider = "───  ✦  ───";
        int divW = canvas.measureTextWidth(divider);
        canvas.drawText(divider, (sw - divW) / 2, topY + 42, 0xFF26C6DA);
        
        // Feature bullets (6 lines with accent-colored ▸ + white text)
        String f1a = "▸ Находи игроков";
        String f1b = " по интересам и любимым модам";
        String f2a = "▸ Открытый каталог игроков";
        String f2b = ", лента новостей";
        String f3a = "▸ Общайся в личных сообщениях";
        String f3b = " и собирай список друзей";
        String f4a = "▸ Получай push-уведомления";
        String f4b = ", даже когда игра свернута";
        String f5a = "▸ Пользуйся где угодно:";
        String f5b = " в одиночной игре или на серверах";
        String f6a = "▸ ";
        String f6b = "Чтобы открыть меню мода в мире, нажми клавишу ";
        String f6c = "Ё или ~";
        
        int featuresMaxW = 0;
        // All bullet rows share the widest row's width so they left-align on one X and the block
        // is centered as a whole.
        featuresMaxW = Math.max(featuresMaxW, measureTwoColor(canvas, f1a, f1b));
        featuresMaxW = Math.max(featuresMaxW, measureTwoColor(canvas, f2a, f2b));
        featuresMaxW = Math.max(featuresMaxW, measureTwoColor(canvas, f3a, f3b));
        featuresMaxW = Math.max(featuresMaxW, measureTwoColor(canvas, f4a, f4b));
        featuresMaxW = Math.max(featuresMaxW, measureTwoColor(canvas, f5a, f5b));
        featuresMaxW = Math.max(featuresMaxW, measureThreeColor(canvas, f6a, f6b, f6c));
        
        int featuresX = (sw - featuresMaxW) / 2;
        // Rows are 12px apart. The last row sits at +112, which leaves room before the divider at
        // +128.
        int featuresY = topY + 52;
        drawTwoColorAt(canvas, featuresX, featuresY,         f1a, 0xFF26C6DA, f1b, 0xFFFFFFFF);
        drawTwoColorAt(canvas, featuresX, featuresY + 12,    f2a, 0xFF26C6DA, f2b, 0xFFFFFFFF);
        drawTwoColorAt(canvas, featuresX, featuresY + 24,    f3a, 0xFF26C6DA, f3b, 0xFFFFFFFF);
        drawTwoColorAt(canvas, featuresX, featuresY + 36,    f4a, 0xFF26C6DA, f4b, 0xFFFFFFFF);
        drawTwoColorAt(canvas, featuresX, featuresY + 48,    f5a, 0xFF26C6DA, f5b, 0xFFFFFFFF);
        drawThreeColorAt(canvas, featuresX, featuresY + 60, f6a, 0xFF26C6DA, f6b, 0xFFFFFFFF, f6c, 0xFF26C6DA);
        
        // Divider between features and license selection
        canvas.drawText(divider, (sw - divW) / 2, topY + 128, 0xFF26C6DA);
        
        // "Какой у вас Minecraft?"
        String question = "Какой у вас Minecraft?";
        int qW = canvas.measureTextWidth(question);
        canvas.drawText(question, (sw - qW) / 2, topY + 140, 0xFFFFFFFF);
        
        // Two license buttons side by side
        String licLabel = "Лицензия";
        String pirLabel = "Пиратка";
        
        int licLabelW = canvas.measureTextWidth(licLabel);
        int pirLabelW = canvas.measureTextWidth(pirLabel);
        int licBtnW = licLabelW + 20;
        int pirBtnW = pirLabelW + 20;
        int gap = 10;
        int totalBtnW = licBtnW + gap + pirBtnW;
        // Centers the whole pair with its gap. For example, labels 50 and 44 wide give buttons 70
        // and 64 and a total of 144, so on a 320px screen startX is 88 and pirX is 168.
        int startX = (sw - totalBtnW) / 2;
        int btnY = topY + 154;
        int btnH = 20;
        
        // Лицензия button (selected = accent, idle = gray)
        int licColor = (selectedLicenseType == 1) ? 0xFF26C6DA : 0xFF555555;
        int licTextColor = (selectedLicenseType == 1) ? 0xFF0A2A2E : 0xFFFFFFFF;
        boolean licHover = MouseState.isInside(startX, btnY, licBtnW, btnH);
        // The pressed look lasts 120 ms after the stored click time. Timestamps start at 0, so
        // nothing looks pressed before the first click.
        boolean licPressed = (now - welcomeLicPressedAtMs) < 120L;
        drawWelcomeButton(canvas, startX, btnY, licBtnW, btnH, licLabel, licColor, licTextColor, licHover, licPressed);
        
        // Пиратка button
        int pirX = startX + licBtnW + gap;
        int pirColor = (selectedLicenseType == 2) ? 0xFF26C6DA : 0xFF555555;
        int pirTextColor = (selectedLicenseType == 2) ? 0xFF0A2A2E : 0xFFFFFFFF;
        boolean pirHover = MouseState.isInside(pirX, btnY, pirBtnW, btnH);
        boolean pirPressed = (now - welcomePirPressedAtMs) < 120L;
        drawWelcomeButton(canvas, pirX, btnY, pirBtnW, btnH, pirLabel, pirColor, pirTextColor, pirHover, pirPressed);
        
        // Cache button bounds
        welcomeLicBtnX = startX; welcomeLicBtnY = btnY; welcomeLicBtnW = licBtnW;
        welcomePirBtnX = pirX; welcomePirBtnW = pirBtnW;
        welcomeBtnHeight = btnH;
        
        // User nick below button row
        if (authResponse != null) {
            // %04d pads the discriminator to four digits, so 7 shows as "0007". A null name would
            // be concatenated as the text "null".
            String nickLine = "Твой ник: " + authResponse.getName() + " #" + String.format("%04d", authResponse.getDiscriminator());
            int nickW = canvas.measureTextWidth(nickLine);
            canvas.drawText(nickLine, (sw - nickW) / 2, topY + 180, 0xFFFFFFFF);
        }
        
        // Policy info line
        String infoLine = "Перед началом использования нужно ознакомиться с политикой мода";
        int infoW = canvas.measureTextWidth(infoLine);
        canvas.drawText(infoLine, (sw - infoW) / 2, topY + 192, 0xFFAAAAAA);

        // ===== 2 checkbox + «Открыть» rows (TOS + Privacy) =====
        int textH = canvas.measureTextHeight();
        
        // Row 1 (TOS, y offset +208): [✓] <part A white><part B accent>   [Открыть]
        {
            String tosLabelA = "Я согласен с Условиями использования ";
            String tosLabelB = "PortalFriends";
            String openLabel  = "Открыть";
            int boxSize = 12;
            int rowGap  = 8;
            int tosLabelAW = canvas.measureTextWidth(tosLabelA);
            int tosLabelBW = canvas.measureTextWidth(tosLabelB);
            int tosLabelTotalW = tosLabelAW + tosLabelBW;
            int openLabelW = canvas.measureTextWidth(openLabel);
            int openBtnW = openLabelW + 20;
            // The row is centered as one block: 12px box, 6px gap, label, 8px gap, then the
            // button.
            int tosBlockW = boxSize + 6 + tosLabelTotalW + rowGap + openBtnW;
            int tosBlockX = (sw - tosBlockW) / 2;
            int tosRowY = topY + 208;
            // TOS checkbox
            int boxY = tosRowY + (btnH - boxSize) / 2;
            int boxColor = welcomeTosCheckboxChecked ? 0xFF26C6DA : 0xFF555555;
            canvas.drawRoundedRect(tosBlockX, boxY, boxSize, boxSize, 2, boxColor);
            canvas.drawFrame(tosBlockX, boxY, boxSize, boxSize, 0xFF555555, 1);
            // Label: white part A, accent part B
            int checkboxClickW = boxSize + 6 + tosLabelTotalW;
            int labelTextX = tosBlockX + boxSize + 6;
            int labelTextY = tosRowY + (btnH - textH) / 2;
            canvas.drawText(tosLabelA, labelTextX, labelTextY, 0xFFFFFFFF);
            canvas.drawText(tosLabelB, labelTextX + tosLabelAW, labelTextY, 0xFF26C6DA);
            welcomeTosCheckboxX = tosBlockX;
            welcomeTosCheckboxY = tosRowY;
            welcomeTosCheckboxW = checkboxClickW;
            welcomeTosCheckboxH = btnH;
            // Открыть button
            int openBtnX = tosBlockX + boxSize + 6 + tosLabelTotalW + rowGap;
            boolean openHover = MouseState.isInside(openBtnX, tosRowY, openBtnW, btnH);
            boolean openPressed = (now - welcomeOpenPressedAtMs) < 120L;
            drawWelcomeButton(canvas, openBtnX, tosRowY, openBtnW, btnH, openLabel,
                    0xFF555555, 0xFFFFFFFF, openHover, openPressed);
            welcomeTosOpenBtnX = openBtnX;
            welcomeTosOpenBtnY = tosRowY;
            welcomeTosOpenBtnW = openBtnW;
            welcomeTosOpenBtnH = btnH;
        }
        
        // Row 2 (Privacy, y offset +232): same layout
        {
            String privacyLabelA = "Я согласен с Политикой конфиденциальности ";
            String privacyLabelB = "PortalFriends";
            String openLabel = "Открыть";
            int boxSize = 12;
            int rowGap  = 8;
            int privacyLabelAW = canvas.measureTextWidth(privacyLabelA);
            int privacyLabelBW = canvas.measureTextWidth(privacyLabelB);
            int privacyLabelTotalW = privacyLabelAW + privacyLabelBW;
            int openBtnW = canvas.measureTextWidth(openLabel) + 20;
            // Same layout as the TOS row. Its longer label makes the block wider, so the two rows
            // are centered independently and their boxes do not line up.
            int privacyBlockW = boxSize + 6 + privacyLabelTotalW + rowGap + openBtnW;
            int privacyBlockX = (sw - privacyBlockW) / 2;
            int privacyRowY = topY + 232;
            // Privacy checkbox
            int boxY = privacyRowY + (btnH - boxSize) / 2;
            int boxColor = welcomePrivacyCheckboxChecked ? 0xFF26C6DA : 0xFF555555;
            canvas.drawRoundedRect(privacyBlockX, boxY, boxSize, boxSize, 2, boxColor);
            canvas.drawFrame(privacyBlockX, boxY, boxSize, boxSize, 0xFF555555, 1);
            // Label: white part A, accent part B
            int privacyCheckboxClickW = boxSize + 6 + privacyLabelTotalW;
            int privacyLabelTextX = privacyBlockX + boxSize + 6;
            int privacyLabelTextY = privacyRowY + (btnH - textH) / 2;
            canvas.drawText(privacyLabelA, privacyLabelTextX, privacyLabelTextY, 0xFFFFFFFF);
            canvas.drawText(privacyLabelB, privacyLabelTextX + privacyLabelAW, privacyLabelTextY, 0xFF26C6DA);
            welcomePrivacyCheckboxX = privacyBlockX;
            welcomePrivacyCheckboxY = privacyRowY;
            welcomePrivacyCheckboxW = privacyCheckboxClickW;
            welcomePrivacyCheckboxH = btnH;
            // Открыть button
            int privacyOpenBtnX = privacyBlockX + boxSize + 6 + privacyLabelTotalW + rowGap;
            boolean privacyOpenHover = MouseState.isInside(privacyOpenBtnX, privacyRowY, openBtnW, btnH);
            boolean privacyOpenPressed = (now - welcomePrivacyOpenPressedAtMs) < 120L;
            drawWelcomeButton(canvas, privacyOpenBtnX, privacyRowY, openBtnW, btnH, openLabel,
                    0xFF555555, 0xFFFFFFFF, privacyOpenHover, privacyOpenPressed);
            welcomePrivacyOpenBtnX = privacyOpenBtnX;
            welcomePrivacyOpenBtnY = privacyRowY;
            welcomePrivacyOpenBtnW = openBtnW;
            welcomePrivacyOpenBtnH = btnH;
        }
        
        // "Поехали!" button — shown once a license type is chosen and both checkboxes are checked
        boolean licenseSelected = (selectedLicenseType == 1 || selectedLicenseType == 2);
        boolean canContinue = licenseSelected && welcomeTosCheckboxChecked && welcomePrivacyCheckboxChecked;
        if (canContinue) {
            // Only the label changes while onboarding runs. The button is still drawn, and it
            // re-centers because the label width changes.
            String contLabel = onboardingInProgress ? "Подключение..." : "Поехали!";
            int contLabelW = canvas.measureTextWidth(contLabel);
            int contBtnW = contLabelW + 20;
            int contX = (sw - contBtnW) / 2;
            int contY = topY + 256;
            boolean contHover = MouseState.isInside(contX, contY, contBtnW, btnH);
            boolean contPressed = (now - welcomeContPressedAtMs) < 120L;
            drawWelcomeButton(canvas, contX, contY, contBtnW, btnH, contLabel, 0xFF26C6DA, 0xFF0A2A2E, contHover, contPressed);
            welcomeContBtnX = contX;
            welcomeContBtnY = contY;
            welcomeContBtnW = contBtnW;
            welcomeContBtnVisible = true;
        } else {
            // The continue bounds keep their values from the last visible frame. Hit tests must
            // check welcomeContBtnVisible before using them.
            welcomeContBtnVisible = false;
        }
        
        // "В главное меню" button (always visible)
        String backLabel = "В главное меню";
        int backLabelW = canvas.measureTextWidth(backLabel);
        int backBtnW = backLabelW + 20;
        int backX = (sw - backBtnW) / 2;
        // The lowest element. The layout therefore ends at topY + 302, which welcomeTopY(sh) has
        // to leave room for.
        int backY = topY + 282;
        boolean backHover = MouseState.isInside(backX, backY, backBtnW, btnH);
        boolean backPressed = (now - welcomeBackPressedAtMs) < 120L;
        drawWelcomeButton(canvas, backX, backY, backBtnW, btnH, backLabel, 0xFF555555, 0xFFFFFFFF, backHover, backPressed);
        welcomeBackBtnX = backX; welcomeBackBtnY = backY; welcomeBackBtnW = backBtnW; welcomeBackBtnH = btnH;
    }
    
    /** Draws a welcome-screen button with hover/pressed animation. */
    private void drawWelcomeButton(UiCanvas canvas, int x, int y, int w, int h,
            String label, int baseBg, int textColor, boolean hover, boolean pressed) {
        int bg = baseBg;
        // Pressed takes precedence over hover, so a just-clicked button darkens even while the
        // cursor is still over it.
        if (pressed) {
            bg = shadeColor(baseBg, 0.78F);
        } else if (hover) {
            bg = shadeColor(baseBg, 1.18F);
        }
        canvas.drawRoundedRect(x, y, w, h, 3, bg);
        // The outline appears only when hovering and not pressed, so the pressed look stays flat.
        if (hover && !pressed) {
            canvas.drawFrame(x, y, w, h, 0xFF0A2A2E, 1);
        }
        int textH = canvas.measureTextHeight();
        int tw = canvas.measureTextWidth(label);
        // While pressed, the label shifts down 1px as a push effect. Integer division centers it:
        // a 20px row with 9px text puts it 5px down.
        int textY = y + (h - textH) / 2 + (pressed ? 1 : 0);
        canvas.drawText(label, x + (w - tw) / 2, textY, textColor);
    }
    
    // ===== Small helpers for portal welcome layout =====
    
    private static void drawCenteredTwoColor(UiCanvas canvas, int sw, int y, String t1, int c1, String t2, int c2) {
        int w1 = canvas.measureTextWidth(t1);
        int w2 = canvas.measureTextWidth(t2);
        // Centers the two parts as one string, then draws the second part where the first ends.
        int x = (sw - (w1 + w2)) / 2;
        canvas.drawText(t1, x, y, c1);
        canvas.drawText(t2, x + w1, y, c2);
    }
    
    private static void drawCenteredThreeColor(UiCanvas canvas, int sw, int y,
            String t1, int c1, String t2, int c2, String t3, int c3) {
        int w1 = canvas.measureTextWidth(t1);
        int w2 = canvas.measureTextWidth(t2);
        int w3 = canvas.measureTextWidth(t3);
        int x = (sw - (w1 + w2 + w3)) / 2;
        canvas.drawText(t1, x, y, c1);
        canvas.drawText(t2, x + w1, y, c2);
        canvas.drawText(t3, x + w1 + w2, y, c3);
    }
    
    private static int measureTwoColor(UiCanvas canvas, String t1, String t2) {
        return canvas.measureTextWidth(t1) + canvas.measureTextWidth(t2);
    }
    
    private static int measureThreeColor(UiCanvas canvas, String t1, String t2, String t3) {
        return canvas.measureTextWidth(t1) + canvas.measureTextWidth(t2) + canvas.measureTextWidth(t3);
    }
    
    private static void drawTwoColorAt(UiCanvas canvas, int x, int y,
            String t1, int c1, String t2, int c2) {
        canvas.drawText(t1, x, y, c1);
        // Only the first part's width is needed to place the second part.
        canvas.drawText(t2, x + canvas.measureTextWidth(t1), y, c2);
    }
    
    private static void drawThreeColorAt(UiCanvas canvas, int x, int y,
            String t1, int c1, String t2, int c2, String t3, int c3) {
        int w1 = canvas.measureTextWidth(t1);
        // The third part starts after the combined width of the first two.
        int w2 = canvas.measureTextWidth(t2);
        canvas.drawText(t1, x, y, c1);
        canvas.drawText(t2, x + w1, y, c2);
        canvas.drawText(t3, x + w1 + w2, y, c3);
    }
    
    /**
     * Scales the color channels and leaves alpha as it was. The (int) cast truncates, so 0xC6
     * (198) times 0.78 gives 154 before clampShadeByte; times 1.18 it gives 233.
     */
    private static int shadeColor(int argb, float factor) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        r = clampShadeByte((int) (r * factor));
        g = clampShadeByte((int) (g * factor));
        b = clampShadeByte((int) (b * factor));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    
}
