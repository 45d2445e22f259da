/*
 * Shows and runs the in-game shop: a scrolling list of five items drawn over a HUD panel, with the
 * cursor kept in the static selectedIndex. handleInput turns a touch into a key or a list row,
 * moves the cursor with navigateGrid and, on confirm, checks the player's stats and slotBuffer
 * before posting a Runnable task to the UI thread to open the purchase dialog. For flight and the
 * discount card the game thread then waits on a static done flag and, if the matching GameActivity
 * pay flag is set, marks the slot and saves. render draws the visible rows, the cursor, the scroll
 * markers and the soft keys, then clears the redraw flags.
 */
package com.game;

import com.obvator.thor2enfree.GameActivity;

import lib.midp.compat.ui.Canvas2;

final public class ShopScreen extends BaseScreen
{
  int[] iconIds;
  String[] itemNames;
  String[] itemDescriptions;
  String[] emptyStrings;
  
  /**
   * Static, so the cursor survives closing and reopening the shop; the posted tasks read it to
   * choose which item's dialog to open.
   */
  public static int selectedIndex = 0;
  
  /**
   * Raised before the discount-card dialog is posted; handleInput sleeps in a loop until it is
   * false again.
   */
  public  static boolean cardPurchaseDone  = false;
  /**
   * Raised before the flight dialog is posted; handleInput sleeps in a loop until it is false
   * again.
   */
  public  static boolean flightPurchaseDone = false;
  short scrollX, scrollY;
  /**
   * Held only for the span of one save call after a successful purchase, then set back to null.
   */
  protected PurchaseFlow purchaseFlow;
  int offset = 0;
  
  public ShopScreen(BattleScene2 game)
  {
    super(game);
    
    this.scrollX = 0;
    this.scrollY = 0;
    this.offset = 0;
    this.iconIds = new int[] { 26, 21, 7, 11, 2 };
    this.itemNames = new String[] { "升级礼包", "购买金钱", "购买飞行", "打折卡", "雷神套装"};
    this.itemDescriptions = new String[] { "这里是升级礼包介绍",
    									   "这里是购买金钱介绍", 
    		                               "这里是购买飞行介绍", 
    		                               "这里是购买打折卡介绍", 
    		                               "这里是购买雷神套装介绍"};
    this.emptyStrings = new String[] { "" };
    this.scrollX = 0;
    this.scrollY = 0;
    this.offset = 0;
    this.gameScreen = game.gameScreen;
    // The cursor shows the row that confirming buys, which stays chosen from the last visit.
    this.selectedRow = selectedIndex;
    
    // Usable list height is the distance between sprite points 2 and 3 of the panel, less 8 px
    // because render starts the rows 8 px below point 2.
    int totalHeight = heightBetween(panelId, 2, panelId, 3);
    totalHeight -= 8;
    this.listSize = 5;
    
    // 可见行数不超过选项总数
    gridLayout[2] = 46;
    // Visible rows are the usable height divided by the 46 px row spacing, capped at listSize. For
    // example, 200 px gives 4 rows.
    gridLayout[1] =  (byte)(totalHeight / gridLayout[2]);
    if (gridLayout[1] > listSize)
      gridLayout[1] = (byte)listSize;
  }
  

  /**
   * Handles one input tick: a touch is first mapped to a key or a list row, then the key either
   * moves the cursor, closes the shop, or confirms the item at selectedIndex.
   */
  @Override
  final void handleInput(int key, int touch)
  {
	gameScreen.clearHotRects();
	if (touch != 0)
	{
	  // The touch arrives packed, with x in the high 16 bits and y in the low 16; for example
	  // 0x00640032 gives x 100 and y 50.
	  int touchX = touch >> 16;
	  int touchY = touch & 0xFFFF;
	  gameScreen.resetTouch();
	       
	  final short[] leftPoint =
	  this.gameScreen.getSpritePoint(
			   this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,
			   panelId, 0);
	  final short[] rightPoint =
	  this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 1);
	  
	  // Two 30 px touch boxes whose bottom edge is at point 1's y: one at point 0's x maps to key
	  // -6 (confirm) and one ending at point 1's x maps to -5 (exit).
	  this.gameScreen.setHotRect(0, leftPoint[0], rightPoint[1] - 30, 30, 30, -6);
	  this.gameScreen.setHotRect(1, rightPoint[0] - 30, rightPoint[1] - 30, 30, 30, -5);	       
	  this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 4);
	  
	  key = this.gameScreen.findHotKey(touchX, touchY);
	  
	  final short[] listPoint = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, panelId, 2);
      // Row hit test over a 200 px column centred on the screen, starting 4 px below point 2, with
      // gridLayout[1] rows each gridLayout[2] px tall; -1 means the touch missed the list.
      int cell = GameScreen.findCellIndex(touchX, touchY, this.gridLayout[1], 1, GameScreen.screenWidth / 2 - 100, listPoint[1] + 4, 200, this.gridLayout[2]);
      
      // 再次点中已选中的选项视为确认
      if (cell != -1)
      {
        // Rows count from the first item shown, as render lays them out.
        cell += Math.max(0, this.selectedRow - (this.gridLayout[1] - 1));
        if (cell == this.selectedRow)
          key = 12;
        // A tap on any other row only moves the cursor there.
        selectedIndex = ((short)cell);
        this.selectedRow = selectedIndex;
      }
	}
	  
	  switch (key)
	  {
	  default:
	      break;
	  case 15:
	  case 19:
      case 22:
	  case 13:
	  case 9:
	  case 11:
	  case 20:
	  case 21:	  
		this.scrollX = 0;
      this.scrollY = 0;
      int rows = this.listSize;
      // Number of grid lines for listSize items at gridLayout[0] per line, rounded up: for 5 items
      // at 2 per line this is 5/2 + (1 + 1)/2 = 3.
      int lineCount = (rows / gridLayout[0] + (rows % gridLayout[0] + (gridLayout[0] - 1)) / gridLayout[0]);
      // navigateGrid moves the cursor for the key, with listSize - 1 as the last allowed index.
      selectedIndex = ((short)navigateGrid(selectedIndex, lineCount, this.gridLayout[0], this.listSize - 1, key));
      this.selectedRow = selectedIndex;
      this.gameScreen.resetKeys();
      this.gameScreen.resetTouch();
	  break;  
      // Exit returns at once, so panelId 9 and the redraw flag below are not set.
      case -5: 
    	  this.scrollX = 0;
    	  this.scrollY = 0;
    	  this.close();
    	  return;
      // -6 (the left touch box), 23 and 12 all confirm the item under the cursor.
      case -6:	  
      case 23:
      case 12:	  
	  this.scrollX = 0;
	  this.scrollY = 0;
      switch(selectedIndex)
      {
      case 0:
    	 	 // The gift pack opens only while stats[25] is below 255; at exactly 255 a max-level
    	 	 // message is shown instead.
    	 	 if(scene.player.stats[25] < 255)        
    	 	 {        
    	 		GameActivity.getInstance().runOnUiThread(new GiftRefreshTask(this));
    	 	 }
    	 	 else if(scene.player.stats[25] == 255)
    	 	 {
    	 		DialogHelper.getInstance(this.scene).showMessage("等级已经最高",null,2);
    	 	 }
    	 	 else if(this.gameScreen.slotBuffer[1] == 1)
    	 	 {
    	 		 DialogHelper.getInstance(this.scene).showMessage("已经购买双倍经验",null,2);
    	 	 }
        break;
      case 1:
    	  // Gold can be bought only while money is under 99999999; at or above that value
    	  // confirming does nothing.
    	  if(scene.player.money < 99999999)
    	  {   	      
    		 GameActivity.getInstance().runOnUiThread(new GoldRefreshTask(this));
    	  }
    	  break;
      case 2:
    	  // Flight needs slot 7 unset (not yet bought) and slot 6 set (its story unlocked);
    	  // otherwise a message explains which check failed.
    	  if(this.gameScreen.slotBuffer[7] == 1)
    		{
    			DialogHelper.getInstance(this.scene).showMessage("已经购买飞行",null,2);
    		}
    		else if(this.gameScreen.slotBuffer[6] == 0)
    			{
    			  DialogHelper.getInstance(this.scene).showMessage("未开启飞行剧情",null,2);
    			}
    			else
    			{
    				// When isPayForFly is already true, no dialog is posted and the flag is not
    				// raised here.
    				if(GameActivity.isPayForFly == false)
    				{
    					// Set here, before the dialog is posted, so that the wait below is for this purchase.
    					flightPurchaseDone = true;
    		    		GameActivity.getInstance().runOnUiThread(new FlightUnlockTask(this));
    				}
    				
    				// 等待支付流程结束
    				while(flightPurchaseDone)
    				{
    					try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
    				}
    				
    				// Success is read from isPayForFly: slot 7 is set, the game is saved through a
    				// PurchaseFlow, and a success message is shown.
    				if(GameActivity.isPayForFly == true)
    				{
    					this.gameScreen.slotBuffer[7] = 1;
    					purchaseFlow = new PurchaseFlow(this.scene);
    					purchaseFlow.save();
    					purchaseFlow = null;
    					DialogHelper.getInstance(this.scene).showMessage("购买已成功，请及时保存",null,2);
    				}
    			}
    	  
    	  break;
      case 3:
    	  // The discount card follows the same path as flight, using slot 0, cardPurchaseDone and
    	  // isPayForHalfPrice, but has no story check.
    	  if(this.gameScreen.slotBuffer[0] == 1)
    		{
    			DialogHelper.getInstance(this.scene).showMessage("已经购买打折卡",null,2);
    		}
    		else
    		{
    			if(GameActivity.isPayForHalfPrice == false)
    			{
    				cardPurchaseDone = true;
    	 		GameActivity.getInstance().runOnUiThread(new DiscountCardUnlockTask(this));
    			}
    			
    			// 等待支付流程结束
    			while(cardPurchaseDone)
    			{
    				try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    			
    			if(GameActivity.isPayForHalfPrice == true)
    			{
    				this.gameScreen.slotBuffer[0] = 1;
					purchaseFlow = new PurchaseFlow(this.scene);
					purchaseFlow.save();
					purchaseFlow = null;
					DialogHelper.getInstance(this.scene).showMessage("购买已成功，请及时保存",null,2);
    			}
    		}
    	  break;
      case 4:
    	  // The suit dialog is posted with no check and no wait.
    	  GameActivity.getInstance().runOnUiThread(new SuitRefreshTask(this));
    	  break;
      default:
    	  break;
      }
      this.gameScreen.resetKeys();
      gameScreen.resetTouch();
      break;
	  }
	
	// Every handled key except exit switches to panelId 9 and sets redraw bit 1.
	this.panelId = 9;
	scene.dirtyFlags |= 1;
	return;
  }

  
  /**
   * Draws the panel, then up to gridLayout[1] item rows starting so that the cursor row is the
   * last one shown, followed by a wobbling cursor, scroll markers and the soft keys, and finally
   * clears scene.dirtyFlags.
   */
  @Override
  final void render(Canvas2 graphics)
  {
    final int footerType = 3;
    drawPanel(graphics, this.panelId, 0);
    
    int cursorX = -1;
    int cursorY = -1;
    short listTop = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 2)[1];
    short[] listBottom = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, 
															GameScreen.screenWidth / 2, 
                                                            GameScreen.screenHeight / 2, 
                                                            this.panelId, 
                                                            3);
    
    // 每页显示的选项数
    int visibleRows = gridLayout[1];
    
    // 计算当前页的起始下标（防止负数）
    int startIndex = selectedRow - (visibleRows - 1);
    // With 4 visible rows and the cursor on item 4, the start is 1 and items 1 to 4 are drawn;
    // with the cursor on item 2 the start clamps to 0.
    if (startIndex < 0)
      startIndex = 0;
    
    int itemY = listTop + 8;
    byte itemSpacing = this.gridLayout[2];
    
     int index;
    
    for (int i = 0; i < visibleRows; i++)
    {
      // The modulo keeps the index below listSize.
      index = (i + startIndex) % this.listSize;
      graphics.setColor(11909822);
      graphics.fillRect(GameScreen.screenWidth / 2 - 100, itemY, 200, 25);
      // Each row's icon is frame index + 28 of iconVector.
      this.gameScreen.drawVectorFrame(graphics, this.gameScreen.iconVector, GameScreen.screenWidth / 2, itemY + 6, index + 28, -1, null);
      
      if (index == this.selectedRow)
      {
    	 // The cursor sits 25 px right of centre and 12 px below the top of the selected row; it
    	 // stays at -1 when that row is off screen.
    	 cursorX = GameScreen.screenWidth / 2 + 25;
         cursorY = itemY + 10 + 2;
      }

      itemY = itemY + itemSpacing;
    }

    if (cursorX != -1 && cursorY != -1)
    {
      // 选中标记的抖动偏移
      int wobble = (this.scene.packedState[0] / 2 % 3 + 1);
      this.gameScreen.drawVectorFrame(graphics, this.gameScreen.iconVector, cursorX + wobble, cursorY + wobble, 5, 2, null);
    }

    // Frame 1 at the list top shows that items lie above the first row shown.
    if (startIndex > 0)
    {
      this.gameScreen.drawVectorFrame(graphics, this.gameScreen.uiSet, GameScreen.screenWidth / 2 - 4, listTop, 1, 6, null);
    }

    // Frame 16 goes at point 6's y when items remain below the last row shown, otherwise at point
    // 3's y, the list bottom.
    short arrowY = ((startIndex + visibleRows) < this.listSize
    		? this.gameScreen.getSpritePoint(this.gameScreen.hudSet, 
    															GameScreen.screenWidth / 2, 
    		                                                    GameScreen.screenHeight / 2, 
    		                                                    this.panelId, 
    		                                                    6)
    		: listBottom)[1];
    this.gameScreen.getSpritePoint(this.gameScreen.hudSet, 
    															GameScreen.screenWidth / 2, 
    															GameScreen.screenHeight / 2, 
    															this.panelId, 
    															7);    
    this.gameScreen.drawVectorFrame(graphics, this.gameScreen.uiSet, GameScreen.screenWidth / 2, arrowY, 16, -1, null);
    
    short[] footerPoint = this.gameScreen.getSpritePoint(this.gameScreen.hudSet, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, this.panelId, 1);
    // The soft keys are drawn at point 1's x mirrored across the screen width.
    drawSoftKeys(graphics, GameScreen.screenWidth - footerPoint[0], footerPoint[1], footerType);
    // Clearing every dirty flag ends the redraw request that handleInput sets.
    this.scene.dirtyFlags = 0;
  }
  
}
