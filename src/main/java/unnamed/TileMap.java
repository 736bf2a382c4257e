/*
 * Loads one level's tile map and tileset from resources, draws the map scrolled by a camera, and
 * answers per-point tile-flag queries used for collision. The constructor works in a fixed order:
 * it loads the tileset first, then the map layers and the per-tile flag table (which also sets
 * Game.tileSize), and only then computes the camera limits and start position, which need both the
 * map size and the tile size. The camera position and its limits are static, so the move methods
 * work without an instance and all callers share a single camera. drawMap draws the base and
 * overlay layers and drawTopLayer the third layer, as two separate passes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stores and renders the level tile map, handles scrolling, and queries tile properties.
 */
public final class TileMap {
    private Image background;
    /**
     * Within this class it is only ever set to false, by followPlayer.
     */
    public static boolean scrolling;
    /**
     * Indexed [row][column]; it stays null for level 0 or when loading fails, and its bytes are
     * read as unsigned tile numbers 0 to 255.
     */
    private byte[][] tiles = null;
    private static byte[][] overlayTiles; // second layer, drawn over a non-empty base tile
    private Image tileset;
    private int tilesPerRow;
    private int backgroundIndex;
    /**
     * Holds one flag per tileset cell, indexed by tile number; isBlocked looks only for 3, and
     * getTileFlag also treats 1 as special.
     */
    private byte[] tileFlags;
    /**
     * Set by the constructor from the map size; they stay 0 until a map with tiles is loaded.
     */
    private static int maxCameraX;
    private static int maxCameraY;
    public static int cameraX;
    public static int cameraY;
    /**
     * Static and overwritten by each constructor; loadMap also uses it to pick the tile info file.
     */
    private static int mapLevel = -1;
    /**
     * An optional third layer, left null when the marker byte after the first two layers is not 0.
     */
    private byte[][] topTiles;

    // -------------------------------------------------------------------------
    // Following the player
    // -------------------------------------------------------------------------

    // Scrolls the camera by 4 pixels toward the facing (4 up, 5 down, 6 left, 7 right) when the
    // player's point on screen allows it.
    final void followPlayer(int facing, int playerX, int playerY, int unused) {
        switch (facing) {
            case 4:
                if (playerY <= Game.screenHeight / 2 + 40) {
                    moveUp(4);
                } else {
                    // Only an up move outside its region clears scrolling; the other directions
                    // leave it unchanged.
                    scrolling = false;
                }
                break;
            case 5:
                if (playerY >= Game.screenHeight / 2 - 20) {
                    moveDown(4);
                }
                break;
            case 6:
                if (playerX <= Game.screenWidth - 100) {
                    moveLeft(4);
                }
                break;
            case 7:
                if (playerX >= Game.screenWidth / 2 - 40) {
                    moveRight(4);
                }
                break;
            default:
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    final void drawMap(Graphics g) {
        int rowCount;
        int colCount;
        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        }
        if (tiles != null) {
            rowCount = cameraY / Game.tileSize;
            // Covers screenHeight / tileSize + 1 rows and screenWidth / tileSize + 2 columns from
            // the first visible cell, so partly scrolled edges are filled, and the != length tests
            // stop at the map edge. For example, with tileSize 16, width 240, cameraX 400 and 40
            // columns, columns 25 to 39 are drawn and column 25 lands at x 0.
            for (int mapRow = cameraY / Game.tileSize;
                 mapRow < cameraY / Game.tileSize + Game.screenHeight / Game.tileSize + 1
                         && mapRow != tiles.length;
                 mapRow++) {
                colCount = cameraX / Game.tileSize;
                for (int mapCol = cameraX / Game.tileSize;
                     mapCol < cameraX / Game.tileSize + Game.screenWidth / Game.tileSize + 2
                             && mapCol != tiles[0].length;
                     mapCol++) {
                    // Tile 0 is empty, so both it and any overlay on that cell are skipped.
                    if (tiles[mapRow][mapCol] != 0) {
                        int tileIndex = tiles[mapRow][mapCol];
                        if (tileIndex < 0) {
                            tileIndex += 256;
                        }
                        // With 8 tiles per tileset row, index % 8 gives the column and index >> 3
                        // the row, so tile 19 is column 3, row 2; the two expressions agree only
                        // while tilesPerRow is 8.
                        Game.drawFrame(tileset, tileIndex % tilesPerRow,
                                colCount * Game.tileSize - cameraX,
                                rowCount * Game.tileSize - cameraY,
                                Game.tileSize, Game.tileSize,
                                tileIndex >> 3, g);
                        if (overlayTiles[mapRow][mapCol] != 0) {
                            int overlayIndex = overlayTiles[mapRow][mapCol];
                            if (overlayIndex < 0) {
                                overlayIndex += 256;
                            }
                            Game.drawFrame(tileset, overlayIndex % tilesPerRow,
                                    colCount * Game.tileSize - cameraX,
                                    rowCount * Game.tileSize - cameraY,
                                    Game.tileSize, Game.tileSize,
                                    overlayIndex >> 3, g);
                        }
                    }
                    colCount++;
                }
                rowCount++;
            }
        }
    }

    /**
     * Walks the cells the same way as drawMap but over topTiles, with no overlay; it draws nothing
     * for a map without a third layer, and because it is a separate call, the caller decides when
     * it is drawn.
     */
    final void drawTopLayer(Graphics g) {
        int rowCount;
        int colCount;
        if (topTiles != null) {
            rowCount = cameraY / Game.tileSize;
            for (int mapRow = cameraY / Game.tileSize;
                 mapRow < cameraY / Game.tileSize + Game.screenHeight / Game.tileSize + 1
                         && mapRow != topTiles.length;
                 mapRow++) {
                colCount = cameraX / Game.tileSize;
                for (int mapCol = cameraX / Game.tileSize;
                     mapCol < cameraX / Game.tileSize + Game.screenWidth / Game.tileSize + 2
                             && mapCol != topTiles[0].length;
                     mapCol++) {
                    if (topTiles[mapRow][mapCol] != 0) {
                        int tileIndex = topTiles[mapRow][mapCol];
                        if (tileIndex < 0) {
                            tileIndex += 256;
                        }
                        Game.drawFrame(this.tileset, tileIndex % this.tilesPerRow,
                                colCount * Game.tileSize - this.cameraX,
                                rowCount * Game.tileSize - this.cameraY,
                                Game.tileSize, Game.tileSize,
                                tileIndex >> 3, g);
                    }
                    colCount++;
                }
                rowCount++;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Collision & tile queries
    // -------------------------------------------------------------------------

    final byte isBlocked(int x, int y) {
        int row = y / Game.tileSize;
        if (row < 0) {
            row = 0;
        }
        if (row >= tiles.length) {
            row = tiles.length - 1;
        }
        int col = x / Game.tileSize;
        if (col < 0) {
            col = 0;
        }
        if (col >= tiles[0].length) {
            col = tiles[0].length - 1;
        }
        int tileIndex = tiles[row][col];
        if (tileIndex < 0) {
            tileIndex += 256;
        }
        if (tileFlags[tileIndex] == 3) {
            return 3;
        }
        tileIndex = overlayTiles[row][col];
        if (tileIndex < 0) {
            tileIndex += 256;
        }
        if (tileFlags[tileIndex] == 3) {
            return 3;
        }
        if (topTiles != null) {
            tileIndex = topTiles[row][col];
            if (tileIndex < 0) {
                tileIndex += 256;
            }
            if (tileFlags[tileIndex] == 3) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * An overlay tile flagged 1 or 3 is reported as 1 and hides the base tile beneath it;
     * otherwise the base tile's flag is returned as stored. The third layer is never checked here,
     * and any exception, such as a tile number past the end of tileFlags, also returns 1.
     */
    final byte getTileFlag(int x, int y) {
        try {
            int row = y / Game.tileSize;
            if (row < 0) {
                row = 0;
            }
            if (row >= tiles.length) {
                row = tiles.length - 1;
            }
            int col = x / Game.tileSize;
            if (col < 0) {
                col = 0;
            }
            if (col >= tiles[0].length) {
                col = tiles[0].length - 1;
            }
            int tileIndex = overlayTiles[row][col];
            if (tileIndex < 0) {
                tileIndex += 256;
            }
            if (tileFlags[tileIndex] == 1) {
                return 1;
            }
            if (tileFlags[tileIndex] == 3) {
                return 1;
            }
            tileIndex = tiles[row][col];
            if (tileIndex < 0) {
                tileIndex += 256;
            }
            return tileFlags[tileIndex];
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    // -------------------------------------------------------------------------
    // Map loading
    // -------------------------------------------------------------------------

    public TileMap(int mapId, int level, byte backgroundIndex,
                   short playerTileX, short playerTileY, int unused) {
        mapLevel = level;
        this.backgroundIndex = backgroundIndex;
        // Level 0 loads neither a tileset nor a map, so tiles stays null and the camera starts at
        // 0,0.
        if (mapLevel != 0) {
            this.tileset = loadSprite("maps", mapLevel - 1);
            loadMap(mapId);
        }
        // Set after loadMap, which does not read it; only the draw methods use it.
        tilesPerRow = 8;
        if (this.backgroundIndex != 0) {
            // A backgroundIndex of 0 means no far background; any other value loads farbg_
            // followed by that number.
            this.background = Game.loadImage("farbg_" + this.backgroundIndex);
        } else {
            this.background = null;
        }
        if (tiles != null) {
            // Camera limits are map size minus screen size, and 0 for a map smaller than the screen.
            // With 40 columns of 16 px and a 240 px screen, maxCameraX is 640 - 240 = 400.
            maxCameraX = (short) Math.max(0, tiles[0].length * Game.tileSize - Game.screenWidth);
            maxCameraY = (short) Math.max(0, tiles.length * Game.tileSize - Game.screenHeight);
            // The camera starts with the player's tile centred: tile x times tileSize minus half
            // the screen width, or 0 near the left edge, then capped at the limit. For example,
            // tile 30 with size 16 and width 240 gives 480 - 120 = 360.
            cameraX = playerTileX * Game.tileSize;
            if (cameraX < Game.screenWidth / 2) {
                cameraX = 0;
            } else if (cameraX >= Game.screenWidth / 2) {
                cameraX -= Game.screenWidth / 2;
            }
            cameraY = playerTileY * Game.tileSize;
            if (cameraY < Game.screenHeight / 2) {
                cameraY = 0;
            } else if (cameraY >= Game.screenHeight / 2) {
                cameraY -= Game.screenHeight / 2;
            }
            if (cameraX > maxCameraX) {
                cameraX = maxCameraX;
            }
            if (cameraY > maxCameraY) {
                cameraY = maxCameraY;
            }
        } else {
            cameraX = 0;
            cameraY = 0;
        }
    }

    /**
     * Map layout: a width byte and a height byte, then for each cell, row by row, a base byte
     * followed by an overlay byte. A marker byte follows; if it is 0, a third layer of one byte
     * per cell comes next. Exceptions are printed and swallowed, so a failed load can leave tiles
     * null or only partly filled.
     */
    private void loadMap(int mapId) {
        DataInputStream stream = new DataInputStream(
                this.getClass().getResourceAsStream("/mapArray/map_" + mapId + ".map"));
        try {
            byte mapWidth = stream.readByte();
            byte mapHeight = stream.readByte();
            this.tiles = new byte[mapHeight][mapWidth];
            overlayTiles = new byte[mapHeight][mapWidth];
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    this.tiles[y][x] = stream.readByte();
                    overlayTiles[y][x] = stream.readByte();
                }
            }
            if (stream.readByte() == 0) {
                this.topTiles = new byte[mapHeight][mapWidth];
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth; x++) {
                        this.topTiles[y][x] = stream.readByte();
                    }
                }
            }
            stream.close();

            // The level's info file starts with the tile size, which is written to the shared
            // Game.tileSize, followed by one flag per tileset cell; a 128 x 64 tileset with 16 px
            // tiles needs 8 * 4 = 32 flags. The tileset must already be loaded at this point.
            stream = new DataInputStream(
                    this.getClass().getResourceAsStream("/mapImageInfo/mapImageInfo_" + mapLevel + ".txt"));
            Game.tileSize = stream.readByte();
            int totalTiles = (this.tileset.getWidth() / Game.tileSize)
                    * (this.tileset.getHeight() / Game.tileSize);
            this.tileFlags = new byte[totalTiles];
            for (int i = 0; i < this.tileFlags.length; i++) {
                this.tileFlags[i] = stream.readByte();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file holds records back to back, each made of an int data length, a 13-byte header (two
     * shorts, a byte and two ints) and the data, and the loop skips spriteIndex records by reading
     * length + 13 bytes each. The chosen record's header is written out again after fixed leading
     * ints, with width and height widened to ints, and the whole buffer goes to Image.createImage.
     * Any failure returns null.
     */
    private Image loadSprite(String name, int spriteIndex) {
        Image image = null;
        try {
            DataInputStream stream = new DataInputStream(
                    this.getClass().getResourceAsStream("/Image/" + name + ".bin"));
            for (int i = 0; i < spriteIndex; i++) {
                stream.readFully(new byte[stream.readInt() + 13]);
            }
            int dataLength = stream.readInt();
            short imgWidth = stream.readShort();
            short imgHeight = stream.readShort();
            byte alphaSize = stream.readByte();
            int alphaOffset = stream.readInt();
            int alphaLength = stream.readInt();
            byte[] data = new byte[dataLength];
            stream.readFully(data);
            stream.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeInt(-1991225785);
            dos.writeInt(218765834);
            dos.writeInt(13);
            dos.writeInt(1229472850);
            dos.writeInt(imgWidth);
            dos.writeInt(imgHeight);
            dos.writeByte(alphaSize);
            dos.writeInt(alphaOffset);
            dos.writeInt(alphaLength);
            dos.write(data);
            byte[] png = out.toByteArray();
            image = Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    // -------------------------------------------------------------------------
    // Camera
    // -------------------------------------------------------------------------

    public static void moveUpLeft(int speed) {
        // Each diagonal move makes two single-axis moves, and each of those clamps only its own
        // axis.
        moveUp(speed);
        moveLeft(speed);
    }

    public static void moveDownLeft(int speed) {
        moveDown(speed);
        moveLeft(speed);
    }

    public static void moveDownRight(int speed) {
        moveDown(speed);
        moveRight(speed);
    }

    public static void moveUpRight(int speed) {
        moveUp(speed);
        moveRight(speed);
    }

    public static void moveUp(int speed) {
        // All four step moves keep the camera within 0 to its limit, so a step past an edge stops
        // at the edge.
        cameraY -= speed;
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    public static void moveDown(int speed) {
        cameraY += speed;
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
    }

    public static void setCameraX(int x) {
        // Only the upper limit is applied here, so a negative x is stored as given.
        cameraX = x;
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
    }

    public static void setCameraY(int y) {
        cameraY = y;
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
    }

    public static void moveRight(int speed) {
        cameraX += speed;
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
    }

    public static void moveLeft(int speed) {
        // The camera cannot go left of 0; from cameraX 2, a step of 4 ends at 0.
        cameraX -= speed;
        if (cameraX < 0) {
            cameraX = 0;
        }
    }
}
