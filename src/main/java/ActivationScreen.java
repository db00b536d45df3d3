/*
 * Runs the song-unlock screen as a small state machine: state 0 picks "this song" or "all songs",
 * state 2 shows success, state 3 shows failure, state 4 shows partial progress and state 1
 * re-offers the charge. The constructor works out how many charges the all-songs option needs and
 * its total price, then builds the wrapped help text. `activate` calls `Config.charge()`, writes
 * unlock flags into `GameCanvas.purchaseRecord` and saves them to the "VOS_Buy" record.
 * `GameCanvas` calls `update` and `render` every tick, and both branch on `state`.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActivationScreen implements Screen
{
    // 按钮区域：复用 GameCanvas 的屏幕尺寸（在构造时设定）
    private int buttonX, buttonY, buttonWidth, buttonHeight;

    private boolean done = false;
    /**
     * Display labels for the two choices; `selectedOption` indexes this array, and index 1 means
     * unlock all songs.
     */
    private static String[] activateOptions = new String[]
    {
        "仅激活本首歌曲", "一次性激活所有歌曲"
    };
    /**
     * Always kept in 0..activateOptions.length-1, because `update` wraps it at both ends.
     */
    private int selectedOption = 0;
    /**
     * 0 = choosing, 1 = confirm again after partial progress, 2 = success, 3 = failure, 4 =
     * partial progress shown.
     */
    private byte state = 0;
    /**
     * The number of successful charges needed to unlock everything, refreshed by `activate` before
     * it compares against the stored counter.
     */
    private int units;

    /**
     * Set by `calculateUnits`; it stays 0 when `Config.oncePrice` is not one of the three handled
     * prices.
     */
    private int unitCount = 0;
    /**
     * The total all-songs price split into whole yuan and tenths, used to build the message text.
     */
    private int[] priceParts = new int[2];

    /**
     * Static so the image outlives one screen instance; the constructor loads it only while it is
     * null, and the success path clears it.
     */
    private static Image helpImage = null;
    private static String[] helpLines =  null;

    public ActivationScreen()
    {
        this.buttonX = GameCanvas.clipX;
        this.buttonY = GameCanvas.clipY;
        this.buttonWidth = GameCanvas.screenWidth;
        this.buttonHeight = GameCanvas.screenHeight;

        // The frame delay is slowed and every canvas flag is switched back on, because a screen
        // change may have left them off.
        XMIDlet.frameDelay = 120;
        GameCanvas.inputEnabled = true;
        GameCanvas.updateEnabled = true;
        GameCanvas.drawEnabled = true;

        GameCanvas.frameCount = 0;
        this.priceParts[0] = 0;
        this.priceParts[1] = 0;
        if (helpImage == null)
        {
            helpImage = new PakArchive("/help.pak").getImage("/help.png");
        }
        calculateUnits();
        // Prices are in hundredths of a yuan. For example, oncePrice 150 with 5 songs gives 3
        // units, so 450 becomes 4 and 5 and shows as "4.5"; with 8 songs it gives 4 units, so 600
        // becomes 6 and 0 and shows as "6".
        this.priceParts[0] = Config.oncePrice * this.unitCount / 100;
        this.priceParts[1] = Config.oncePrice * this.unitCount % 100 / 10;

        System.out.println("总价格==========>" + this.priceParts[0]+"."+this.priceParts[1]);
        buildMessage();
    }

    /**
     * Picks the charge count from the song count and the per-charge price. For price 100: up to 4
     * songs gives 2, up to 6 gives 4, otherwise 6. Prices 150 and 200 give 2, 3 or 4 on the same
     * song-count thresholds, and any other price gives 0.
     */
    private int calculateUnits()
    {
        int num = 0;
        if (Config.oncePrice == 100)    // 1元
        {
            num = 6;
            if (DanceGame.songCodes.length <= 4)
            {
                num = 2;
            }
            else if (DanceGame.songCodes.length <= 6)
            {
                num = 4;
            }
        }
        if (Config.oncePrice == 150)    // 1.5元
        {
            num = 4;
            if (DanceGame.songCodes.length <= 4)
            {
                num = 2;
            }
            else if (DanceGame.songCodes.length <= 6)
            {
                num = 3;
            }
        }
        if (Config.oncePrice == 200)    // 2元
        {
            num = 4;
            if (DanceGame.songCodes.length <= 4)
            {
                num = 2;
            }
            else if (DanceGame.songCodes.length <= 6)
            {
                num = 3;
            }
        }
        this.unitCount = num;
        return num;
    }

    /**
     * Chooses the all-songs text, which shows a decimal only when the tenths part is non-zero, or
     * the single-song text. It then fills in the price and re-wraps it into `helpLines`.
     */
    private void buildMessage()
    {
        System.out.println("SMSSender.oncePrice=" + Config.oncePrice);
        String text = null;
        if (selectedOption ==1)
        {
            if (priceParts[1] != 0)
            {
                text = "好消息，您刚好赶上优惠大酬宾活动，活动期间您只须" + priceParts[0]+"."+priceParts[1]+"元即可马上开启所有歌曲，如此优惠还等什么？赶快发送短信吧，十多首极品歌曲等你来演奏。信息费:￥￥￥/次。（不含通信费）";
            }
            else
            {
                text = "好消息，您刚好赶上优惠大酬宾活动，活动期间您只须" + priceParts[0] + "元即可马上开启所有歌曲，如此优惠还等什么？赶快发送短信吧，十多首极品歌曲等你来演奏。信息费:￥￥￥/次。（不含通信费）";
            }
        }
        else
        {
            text = "本条短信将收取您信息费:￥￥￥（不含通信费），点击激活，立刻永久性的拥有这首扣人心弦的精美旋律！赶快发送短信吧！~~ ";
        }
        // The "￥￥￥" placeholder inside both messages is replaced by the configured price text.
        text = TextRenderer.replaceFirst(text, "￥￥￥", Config.priceText);
        // Wrapped 25 pixels narrower than the screen, which leaves room for the 5-pixel left
        // margin used when the lines are drawn.
        helpLines = TextRenderer.wrapText(text, GameCanvas.screenWidth - 25);
    }

    /**
     * Option 0 makes one charge and unlocks only the current song. Option 1 adds at most one
     * successful charge per call to the counter kept in the last entry of `purchaseRecord`, and
     * unlocks every song once that counter reaches `units`.
     */
    private void activate()
    {
        if (selectedOption == 0)
        {
            if (Config.charge())
            {
                // Flags the current song as bought and saves the whole array straight away, so the
                // unlock survives a restart.
                GameCanvas.purchaseRecord[DanceGame.songIndex] = 1;
                RecordStoreUtil.saveRecord(GameCanvas.purchaseRecord, "VOS_Buy");
                state = 2;
                return;
            }
            state = 3;
            return;
        }
        else if (selectedOption == 1)
        {
            this.units = calculateUnits();
            // Keeps calling charge until one succeeds, trying at most the number of charges still
            // owed, and stops at the first success. Each call therefore records no more than one
            // charge.
            for (int i = 0; i < (this.units - GameCanvas.purchaseRecord[GameCanvas.purchaseRecord.length - 1]); i++)
            {
                if (Config.charge())
                {
                    GameCanvas.purchaseRecord[GameCanvas.purchaseRecord.length - 1]++;
                    RecordStoreUtil.saveRecord(GameCanvas.purchaseRecord, "VOS_Buy");
                    break;
                }
            }
            // Once enough charges are stored, every song flag except the trailing counter is set
            // to 1 and saved before moving to the success state.
            if (GameCanvas.purchaseRecord[GameCanvas.purchaseRecord.length - 1] >= this.units)
            {
                for (int i = 0; i < (GameCanvas.purchaseRecord.length - 1); i++)
                {
                    GameCanvas.purchaseRecord[i] = 1;
                }
                RecordStoreUtil.saveRecord(GameCanvas.purchaseRecord, "VOS_Buy");
                MenuScreen2.loadUserId();
                state = 2;
                return;
            }
            // Some charges have succeeded but not all of them, so the progress screen is shown; a
            // counter of zero means failure.
            if (GameCanvas.purchaseRecord[GameCanvas.purchaseRecord.length - 1] > 0)
            {
                state = 4;
                return;
            }
            state = 3;
            return;
        }
    }

    @Override
    public final void update()
    {
    	// 界面0的逻辑
        if (this.state == 0)
        {
            // Up/left and down/right step through the options, wrapping from the first option to
            // the last and back.
            if (GameCanvas.isPressed(4096) || GameCanvas.isPressed(16384))  // 上 / 左
            {
                this.selectedOption--;
                if (this.selectedOption < 0)
                {
                    this.selectedOption = ActivationScreen.activateOptions.length - 1;
                }
            }
            if (GameCanvas.isPressed(8192) || GameCanvas.isPressed(32768))  // 下 / 右
            {
                this.selectedOption++;
                if (this.selectedOption > ActivationScreen.activateOptions.length - 1)
                {
                    this.selectedOption = 0;
                }
            }
            // 327680 is the confirm bit 262144 combined with the left soft key bit 65536, so this
            // test alone already covers both keys.
            if (GameCanvas.isPressed(327680) || GameCanvas.isPressed(65536))  // 确认 / 左软键
            {
                // 进入动作处理 激活
                this.activate();
                return;
            }
            // Goes back through the loading transition to screen 9; the change happens on the next
            // canvas tick.
            if (GameCanvas.isPressed(131072))  // 右软键 返回
            {
                GameCanvas.showLoading(9, "读取中...");
            }
            // Rebuilt on every frame so the message always matches the option currently
            // highlighted.
            this.buildMessage();
        }
        
        // 界面点击激活后的逻辑 1
        if (this.state == 1)
        {
            // From the progress screen, confirm tries another charge toward the remaining units.
            if (GameCanvas.isPressed(65536) || GameCanvas.isPressed(327680))
            {
                this.activate();
                return;
            }
            if (GameCanvas.isPressed(131072))
            {
                this.state = 0;
            }
            return;
        }
        // 激活成功后按任意键跳转
        if (this.state == 2)
        {
            // A mask of -1 has every bit set, so any key pressed during the last tick qualifies.
            if (GameCanvas.isPressed(-1))  // 任意键
            {
                GameCanvas.showLoading(9, "读取中...");
                // Frees the static help image after success; the next instance's constructor loads
                // it again.
                ActivationScreen.helpImage = null;
            }
        }
        // 激活失败后按任意键跳转
        if (this.state == 3)
        {
            if (GameCanvas.isPressed(-1))  // 任意键
            {
                GameCanvas.showLoading(9, "读取中...");
            }
        }
        // 现在激活了多少音乐
        if (this.state == 4)
        {
            // Any key returns to state 1, where the user can confirm another charge.
            if (GameCanvas.isPressed(-1))
            {
                this.state = 1;
                return;
            }
        }
    }

    @Override
    public final void render(Graphics g)
    {
    	// 界面完成1
        GameCanvas.clearScreen(8355711);
        g.setColor(0xffffff);
        g.drawImage(ActivationScreen.helpImage, 0, 0, 0);

        // A fixed banner string is drawn centred on the top line in every state.
        TextRenderer.drawStyledString(GameCanvas.graphics, "[游戏已破解]", (GameCanvas.screenWidth - TextRenderer.stringWidth("[游戏已破解]")) >> 1, 3, -1, -16777216, 253456);

        if (this.state == 0)
        {
            for (int i = 0; i < ActivationScreen.activateOptions.length; i++)
            {
                if (this.selectedOption == i)
                {
                    // Rows sit 30 pixels down and are one line height plus 10 pixels apart; the
                    // selected row is drawn in red.
                    TextRenderer.drawOutlinedString(g, ActivationScreen.activateOptions[i], (GameCanvas.screenWidth -TextRenderer.stringWidth(ActivationScreen.activateOptions[i])) >> 1, 30 + (TextRenderer.getLineHeight() + 10) * i, 0, 0xff0000);
                }
                else
                {
                    TextRenderer.drawOutlinedString(g, ActivationScreen.activateOptions[i], (GameCanvas.screenWidth -TextRenderer.stringWidth(ActivationScreen.activateOptions[i])) >> 1, 30 + (TextRenderer.getLineHeight() + 10) * i, 0, 0xffffff);
                }
            }
            
            // The help text starts just under the two option rows and uses plain line-height
            // spacing.
            for (int i = 0; i < helpLines.length; i++)
            {
            	// 选项的下面
                TextRenderer.drawOutlinedString(g, helpLines[i], 5, 30 + ((TextRenderer.getLineHeight() + 10) << 1) + TextRenderer.getLineHeight() * i, 0, 0xffffff);
            }

            // Soft-key labels sit in the bottom corners, 4 pixels in from the button area taken at
            // construction.
            TextRenderer.drawStyledString(GameCanvas.graphics, "激活", this.buttonX + 4, (this.buttonY + this.buttonHeight) - TextRenderer.fontHeight - 4, -1, -16777216, 253456);
            TextRenderer.drawStyledString(GameCanvas.graphics, "返回", ((this.buttonX + this.buttonWidth) - TextRenderer.stringWidth("返回")) - 4, (this.buttonY + this.buttonHeight) - TextRenderer.fontHeight - 4, -1, -16777216, 253456);
        }

        if (this.state ==1)
        {
            for (int i = 0; i < ActivationScreen.helpLines.length; i++)
            {
                // The confirm state shows only the help text, slightly lower because no option
                // rows are drawn above it.
                TextRenderer.drawOutlinedString(g, ActivationScreen.helpLines[i], 5, 35 + TextRenderer.getLineHeight() * i, 0, 0xffffff);
            }

            TextRenderer.drawStyledString(GameCanvas.graphics, "激活", this.buttonX + 4, (this.buttonY + this.buttonHeight) - TextRenderer.fontHeight - 4, -1, -16777216, 253456);
            TextRenderer.drawStyledString(GameCanvas.graphics, "返回", ((this.buttonX + this.buttonWidth) - TextRenderer.stringWidth("返回")) - 4, (this.buttonY + this.buttonHeight) - TextRenderer.fontHeight - 4, -1, -16777216, 253456);
        }
        if (this.state == 2)
        {
            TextRenderer.drawOutlinedString(g, "激活成功！", (GameCanvas.screenWidth - TextRenderer.stringWidth("激活成功！")) >> 1, GameCanvas.screenHeight >> 1, 0, 0xffffff);
            TextRenderer.drawOutlinedString(g, "[由某人激活分享]", (GameCanvas.screenWidth - TextRenderer.stringWidth("[由某人激活分享]")) >> 1, (GameCanvas.screenHeight >> 1) + TextRenderer.fontHeight + 10, 0, 0xffffff);
        }
        
        if (this.state == 3)
        {
            TextRenderer.drawOutlinedString(g, "激活失败！", (GameCanvas.screenWidth - TextRenderer.stringWidth("激活失败！")) >> 1, GameCanvas.screenHeight >> 1, 0, 0xffffff);
            TextRenderer.drawOutlinedString(g, "[由某人激活分享]", (GameCanvas.screenWidth - TextRenderer.stringWidth("[由某人激活分享]")) >> 1, (GameCanvas.screenHeight >> 1) + TextRenderer.fontHeight + 10, 0, 0xffffff);
        }
        
        if (this.state == 4)
        {
            // Shows the stored charge count and how many remain, which is `units` minus that
            // count.
            TextRenderer.drawOutlinedString(g, "您已成功激活了" + GameCanvas.purchaseRecord[GameCanvas.purchaseRecord.length - 1] + "次，", (GameCanvas.screenWidth - TextRenderer.stringWidth("您已成功激活了N次，")) >> 1, (GameCanvas.screenHeight >> 1) - TextRenderer.fontHeight - 10, 0, 0xffffff);
            TextRenderer.drawOutlinedString(g, "还差" + (this.units - GameCanvas.purchaseRecord[GameCanvas.purchaseRecord.length - 1]) + "次！", (GameCanvas.screenWidth - TextRenderer.stringWidth("激活失败！")) >> 1, GameCanvas.screenHeight >> 1, 0, 0xffffff);
            TextRenderer.drawOutlinedString(g, "[由某人激活分享]", (GameCanvas.screenWidth - TextRenderer.stringWidth("[由某人激活分享]")) >> 1, (GameCanvas.screenHeight >> 1) + TextRenderer.fontHeight + 10, 0, 0xffffff);
        }
    }
}
