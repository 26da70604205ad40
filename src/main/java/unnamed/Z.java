package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Classe que representa um elemento de animacao 2D.
 */
public final class Z 
{
	static
	{
		CalraRel.classLoaded("Z");
	}
	
	//---------------------------------------------------------------------- Constantes
	/*
	 * Formato do arquivo:
	 * 	+0		3 	- identificador ("JIP")
	 * 	+3		1	- flags (bit 0 - possui dados p/ espelhar na horizontal,
	 * 				  bit 1 - possui dados p/ espelhar na vertical, bit 2 - sem paleta)
	 * 	+4		1	- numero de cores definidas na paleta (n), ausente com bit 2
	 * 	+5		?	- trecho PLTE do PNG (8+3n+4 bytes), ausente com bit 2
	 * 	+5+p	1	- largura total do sprite
	 * 	+6+p	1	- altura total do sprite
	 * 	+7+p	1	- numero de frames na animacao
	 * 		Estrutura de cada frame:
	 * 		+0	1	- offset X do frame em relacao ao sprite
	 * 		+1	1 	- offset Y do frame em relacao ao sprite
	 * 		+2	1	- largura do frame do sprite
	 * 		+3	1 	- altura do frame do sprite
	 * 		Somente se largura e altura > 0:
	 * 		+4	2	- tamanho do quadro (little endian)
	 * 		+6	?	- linhas da imagem (byte de filtro + 1 byte por pixel)
	 * 		+?	?	- Adler32 e CRC32 do IDAT de cada transformacao (8 bytes cada)
	 */
	
	//Paleta de cores de origem
	public static byte[] sourcePalette =
	{
		-68,70,92,
		-31,70,92,
		-4,94,92,
		-4,-114,-124,
	};
	
	//Paleta de cores de destino padrao
	public static byte[] defaultPalette =
	{
		-16,81,7,
		-11,-128,57,
		-6,-81,108,
		-1,-34,-97,
	};
	
	//Paleta de cores de destino alternativa 1
	public static byte[] altPalette1=
	{26,81,41,
	 71,121,82,
	 117,-94,124,
	 -93,-53,-90,
	};
	
	//Paleta de cores de destino alternativa 2
	public static byte[] altPalette2=
	{111,67,103,
	 -118,99,126,
	 -91,-125,-106,
	 -64,-93,-82,
	};
	
	//---------------------------------------------------------------------- Variaveis
	
	//Variaveis de cache
	public static String[] cacheKeys = new String[0];
	/**
	 * Parallel to cacheKeys and cacheKinds: entry i of all three arrays describes one cached
	 * sheet, so the three must always grow and clear together.
	 */
	public static Z[] cachedSheets = new Z[0];
	public static int[] cacheKinds = new int[0];
	
	//Animacoes decompactadas
	public byte frameCount;
	public byte[] frameOffsetX;
	public byte[] frameOffsetY;
	public short[] frameSizes;
	public Image[] frames;
	public int width;
	public int height;
	
	//Trecho PLTE do PNG
	private byte[] paletteChunk;
	
	//Transformacoes necessarias
	public static boolean flipHorizontal=false;
	/**
	 * Set from the header of the file read most recently. Each constructor overwrites both flags,
	 * and createFrameImage reads them, so frames must be built right after their own header is
	 * parsed.
	 */
	public static boolean flipVertical=false;
	
	//---------------------------------------------------------------------- Metodos
	
	/**
	 * Carrega um sprite do disco (ou cache).
	 * 
	 * @param name Caminho de um sprite armazenado em disco.
	 * @param flags Flags do sprite
	 * 
	 * Utilizar o operador "ou" para combina-las:
	 * 		0x01 - Espelha frames na horizontal
	 * 		0x02 - Espelha frames na vertical
	 * 		0x04 - Nao define a primeira cor como transparente
	 * 		0x08 - Troca as cores da paleta pela paleta de destino padrao
	 * 		0x10 - Troca as cores da paleta pela paleta alternativa 1
	 * 	 	0x20 - Troca as cores da paleta pela paleta alternativa 2
	 * 		0x40 - Utiliza a paleta do bloco 3 de /bytes.bin
	 * 		0x80 - Utiliza a paleta do bloco 1 de /bytes.bin
	 * 		0x100 - Utiliza a paleta do bloco 2 de /bytes.bin
	 * 		0x200 - Utiliza a paleta do bloco 0 de /bytes.bin
	 * 
	 * @return Sprite carregado de disco ou da cache
	 */
	public static final Z load(String name, int flags)
	{
		//Procura sprite na cache
		for (int i=0; i<cacheKeys.length; ++i)
			if (name.toUpperCase().trim().compareTo(cacheKeys[i]) == 0 && flags == cacheKinds[i])
				return cachedSheets[i];
		
		//Redimensiona cache (carrega logo abaixo)
		final int cacheSize = cacheKeys.length;
		// The cache grows by exactly one slot per miss. Each load that misses copies all three
		// arrays, so it costs time proportional to the number of sheets already cached.
		String[] tempCacheKeys = new String[cacheSize+1];
		Z[] tempCachedSheets = new Z[cacheSize+1];
		int[] tempCacheKinds = new int[cacheSize+1];
		try
		{
			System.arraycopy(cacheKeys, 0, tempCacheKeys , 0, cacheSize);
			System.arraycopy(cachedSheets, 0, tempCachedSheets, 0, cacheSize);
			System.arraycopy(cacheKinds, 0, tempCacheKinds, 0, cacheSize);
		} 
		catch (Exception e) {}
		cacheKeys = tempCacheKeys;
		cachedSheets = tempCachedSheets;
		cacheKinds = tempCacheKinds;
		
		//Carrega sprite + atualiza cache
		cacheKeys[cacheSize] = name.toUpperCase().trim();
		// The sheet is cached even if construction failed, so later loads with the same name and
		// flags return that same incomplete sheet until clearCache is called.
		cachedSheets[cacheSize] = new Z(name, flags, null);
		cacheKinds[cacheSize] = flags;
		GameMidlet.collectGarbage();
		return cachedSheets[cacheSize];
	}
	
	/**
	 * Limpa a cache de sprites
	 */
	public static final void clearCache()
	{
		cacheKeys = new String[0];
		cachedSheets = new Z[0];
		cacheKinds = new int[0];
		GameMidlet.collectGarbage();
	}
	
	/**
	 * Le a tabela de cores (RGB, 3 bytes por cor) de um arquivo de sprite.
	 */
	public static final byte[] readColorTable(String name)
	{
		byte[] colorTable = null;
		try
		{
			// The stream position after the 4-byte header is the palette color count n.
			// Multiplying by 3 gives the RGB byte count, so n = 4 yields a 12-byte table.
			final InputStream in = CalraRel.getResourceAsStream(Runtime.getRuntime().getClass(), name, "Z");
			
			//Pula o cabecalho
			in.skip(4);
			
			//Le o numero de cores e pula tamanho e tipo do trecho PLTE
			int colors = in.read()*3;
			// Skips the 4-byte length and the 4-byte "PLTE" type of the stored chunk, leaving the
			// stream at the raw RGB triples.
			in.skip(8);
			colorTable = new byte[colors];
			readBlock(in, colorTable, 0, colors);
		}
		catch (Exception e) {}
		return colorTable;
	}
	
	
	/**
	 * Construtor.
	 */
	public Z(String name, int flags, byte[] colorTable) 
	{
		try 
		{
			final InputStream in = CalraRel.getResourceAsStream(Runtime.getRuntime().getClass(), name, "Z");
			
			//Carrega cabecalho + info imagem
			byte[] header = new byte[4];
			readBlock(in, header, 0, 4);
			if (header[0] != 'J' && header[1] != 'I' && header[2] != 'P')
				throw new Exception();
			flipHorizontal=((header[3]&0x01)==0x01);
			flipVertical=((header[3]&0x02)==0x02);
			boolean alreadyHasPalette = ((header[3]&0x04)==0x04);
			
			//Entra no modo de cores alternativo
			if ((flags & 0x38)>0)
			{
				//Le a paleta de cores do arquivo
				colorTable = readColorTable(name);
				// Each source color at offset k is replaced by the destination color at the same
				// offset k. This is why all four palettes must keep the same length and order.
				byte[] srcColors = sourcePalette;
				byte[] destColors = defaultPalette;
				
				//Define as cores de destino
				if ((flags & 0x10) > 0)
					destColors = altPalette1;
				// Checked after 0x10, so when both bits are set, altPalette2 wins.
				if ((flags & 0x20) > 0)
					destColors = altPalette2;
				
				//Troca todas as suas cores
				for (int src = 0; src < srcColors.length; src += 3)
					for (int dest = 0; dest < colorTable.length; dest += 3)
						if (colorTable[dest + 0] == srcColors[src + 0]
						 && colorTable[dest + 1] == srcColors[src + 1]
						 && colorTable[dest + 2] == srcColors[src + 2])
						{
							colorTable[dest + 0] = destColors[src + 0];
							colorTable[dest + 1] = destColors[src + 1];
							colorTable[dest + 2] = destColors[src + 2];
						}
			}
			
			//Usa paleta do bloco 3
			if ((flags & 0x40) > 0)
				colorTable = GameMidlet.loadResourceBlock("/bytes.bin", 3);
			
			//Usa paleta do bloco 1
			if ((flags & 0x80) > 0)
				colorTable = GameMidlet.loadResourceBlock("/bytes.bin", 1);
			
			//Usa paleta do bloco 2
			if ((flags & 0x100) > 0)
				colorTable = GameMidlet.loadResourceBlock("/bytes.bin", 2);
			
			//Usa paleta do bloco 0
			if ((flags & 0x200) > 0)
				colorTable = GameMidlet.loadResourceBlock("/bytes.bin", 0);

			//Sem paleta informada: usa o trecho PLTE do arquivo
			if (colorTable == null)
			{
				// With no replacement table, the file's own PLTE chunk (length, type, data, CRC)
				// is copied verbatim. For n colors that is 8 + 3n + 4 bytes, so 4 colors take 24
				// bytes.
				if (!alreadyHasPalette)
				{
					paletteChunk = new byte[8 + in.read() * 3 + 4];
					readBlock(in, paletteChunk, 0, paletteChunk.length);
				}
			}
			else
			{
				//Formato final: 4 LENGTH | PLTE | DATA | CRC32
				paletteChunk = new byte[8 + colorTable.length + 4];
				// PNG chunk layout: a big-endian data length, then the type, the data, and a CRC
				// computed over the type and data only. With 12 color bytes, the CRC covers bytes
				// 4 through 19.
				writeInt(paletteChunk, 0, colorTable.length);
				paletteChunk[4] = 'P';
				paletteChunk[5] = 'L';
				paletteChunk[6] = 'T';
				paletteChunk[7] = 'E';
				System.arraycopy(colorTable, 0, paletteChunk, 8, colorTable.length);
				// crc32 treats its third argument as an end index rather than a count, so this
				// covers the type plus the colors.
				writeInt(paletteChunk, 8 + colorTable.length, crc32(paletteChunk, 4, 8 + colorTable.length));
				
				//Pula a paleta do arquivo, se houver
				if (!alreadyHasPalette)
					in.skip(8 + in.read() * 3 + 4);
			}
			
			//Carrega sprite sheet
			width = in.read();
			height = in.read();
			// The count is read as an unsigned byte and then cast to byte, so counts of 128 or
			// more become negative and make the array allocations throw.
			frameCount = (byte)in.read();
			frameOffsetX = new byte[frameCount];
			frameOffsetY = new byte[frameCount];
			frameSizes = new short[frameCount];
			frames = new Image[frameCount];
			for (int i = 0; i < frameCount; ++i)
			{
				//Le os dados padroes do frame
				frameOffsetX[i] = (byte)in.read();
				frameOffsetY[i] = (byte)in.read();
				int frameW = in.read();
				int frameH = in.read();
				// A frame with zero width or height has no size, pixel data or checksums in the
				// stream. Its slot in frames stays null, and draw skips it.
				if (frameW <=0 || frameH <= 0)
					continue;
				frameSizes[i] =  (short)	(in.read() & 0xFF);
				// The frame size is stored little-endian, low byte first. For example, bytes 0x34
				// and 0x12 give 0x1234.
				frameSizes[i] += (short)	((in.read() & 0xFF) << 8);
				
				//Pre-carrega todos os frames descompactados individualmente
				frames[i] = createFrameImage(in, frameW, frameH, colorTable, flags);
				
				//Ajusta o offset horizontal, se necessario
				if (flipHorizontal && ((flags & 1) != 0))
					frameOffsetX[i] = (byte)(width - frameOffsetX[i] - frameW);
				
				//Ajusta o offset vertical, se necessario
				if (flipVertical && ((flags & 2) != 0))
					frameOffsetY[i] = (byte)(height - frameOffsetY[i] - frameH);
			}
		} 
		catch (Exception e) {}
		GameMidlet.collectGarbage();
	}
	
	/**
	 * Escreve um numero de 32 bits em um Buffer (Big Endian)
	 */
	private void writeInt(byte[] buffer, int offs, int n)
	{
		buffer[offs++] = (byte)(n >> 24);
		buffer[offs++] = (byte)(n >> 16);
		buffer[offs++] = (byte)(n >> 8);
		buffer[offs]   = (byte)(n);
	}
	
	/**
	 * Retorna um CRC32 para um buffer a partir de um bloco (PNG)
	 */
	public static final int crc32(byte[] buff, int offset, int length)
	{
		long crc_table[] = new long[256],c;
		long crc = 0;
		for (int n = 0; n < 256; ++n)
		{
			c = n;
			for (int k = 7; k >= 0; --k)
				c = ((c & 1) == 0 ? (c >> 1) : (0xedb88320L ^ (c >> 1)));
			crc_table[n] = c;
		}
		c = 0xffffffffL;
		crc = c;
		// Loops from offset up to the index length, exclusive. Callers therefore pass an end
		// position rather than a byte count.
		for (int n = offset; n < length; ++n)
			crc = crc_table[(int) ((crc ^ buff[n]) & 0xFF) ] ^ (crc >> 8);
		return (int)(crc ^ 0xffffffffL);
	}
	
	/**
	 * Cria o frame como um PNG indexado, com bloco DEFLATE sem compressao.
	 */
	public final Image createFrameImage(InputStream in, int frameW, int frameH, byte[] colorTable, int flags)
	{
		//Carrega o frame descompactado
		Image frame = null;
		try
		{
			//Monta o cabecalho PNG
			final int palLength = paletteChunk.length;
			// Sizes the whole PNG in one allocation. For example, an 8x4 frame with a 4-color
			// palette (24 bytes) and tRNS needs 8 + 25 + 24 + 13 + 4+4+7+36+4 + 8 + 4 + 4 = 141
			// bytes.
			int bufferSize = 	8+									//Cabecalho PNG
								4+4+13+4+							//Cabecalho IHDR
								palLength+							//Paleta de cores (contida em outro buffer)
								((flags & 4)==0?4+4+1+4:0)+		//Reserva espaco para informar a transparencia
								4+4+7+frameH*(frameW+1)+4+		//Trecho IDAT (tamanho/tipo/zlib/dados/adler32)
								4+4+								//CRC32 do IDAT + tamanho do IEND
								4+									//Tipo do IEND
								4;									//CRC32 do IEND
			byte[] buffer = new byte[bufferSize];
			
			//Cabecalho geral
			int off = 0;
			buffer[off++] = (byte)0x89;
			buffer[off++] = (byte)0x50;
			buffer[off++] = (byte)0x4e;
			buffer[off++] = (byte)0x47;
			buffer[off++] = (byte)0x0d;
			buffer[off++] = (byte)0x0a;
			buffer[off++] = (byte)0x1a;
			buffer[off++] = (byte)0x0a;
			
			//Instrucoes do IHDR
			writeInt(buffer, off, 13);
			off += 4;
			int crcOff = off;
			buffer[off++] = (byte)0x49;
			buffer[off++] = (byte)0x48;
			buffer[off++] = (byte)0x44;
			buffer[off++] = (byte)0x52;
			
			//Tamanho PNG (largura/altura)
			writeInt(buffer, off, frameW);
			off += 4;
			writeInt(buffer, off, frameH);
			off += 4;
			
			//Informacoes PNG sempre sao fixas
			buffer[off++] = (byte)8;
			// Bit depth 8 with color type 3 means one palette index per byte, which matches the
			// single byte per pixel in the stored rows.
			buffer[off++] = (byte)3;
			buffer[off++] = (byte)0;
			buffer[off++] = (byte)0;
			buffer[off++] = (byte)0;
			
			//CRC32 do IHDR
			writeInt(buffer, off, crc32(buffer, crcOff, off));
			off+=4;
			
			//Copia a paleta para PNG (nao possui transparencia)
			System.arraycopy(paletteChunk, 0, buffer, off, palLength);
			off += palLength;
			
			//Copia informacoes sobre a transparencia, caso necessario
			if ((flags & 4)==0)
			{
				//Monta trecho (somente a primeira cor)
				writeInt(buffer, off, 1);
				off += 4;
				buffer[off++] = (byte)'t';
				buffer[off++] = (byte)'R';
				buffer[off++] = (byte)'N';
				buffer[off++] = (byte)'S';
				
				//Define a primeira cor como transparente
				buffer[off++] = (byte)0;
				
				//CRC32 do trecho
				writeInt(buffer, off, 0x40E6D866);
				off+=4;
			}
			
			//Trecho IDAT
			int length = 7 + frameH*(frameW+1) + 4;
			writeInt(buffer, off, length);
			off += 4;
			buffer[off++] = (byte)'I';
			buffer[off++] = (byte)'D';
			buffer[off++] = (byte)'A';
			buffer[off++] = (byte)'T';
			
			//Cabecalho zlib
			buffer[off++] = (byte)0x78;
			buffer[off++] = (byte)0xDA;
			
			//DEFLATE data (Deflate - uncompressed)
			buffer[off++] = (byte)0x01;
			int dpl =(frameW+1)*frameH;
			buffer[off++] = (byte) (dpl & 0xFF);
			buffer[off++] = (byte)((dpl >> 8) & 0xFF);
			int ndpl = 65535 - dpl;
			buffer[off++] = (byte) (ndpl & 0xFF);
			buffer[off++] = (byte)((ndpl >> 8) & 0xFF);
			final int pngOff = off;
			
			//Adiciona dados da imagem
			readBlock(in, buffer, off, (frameW+1) * frameH);
			
			//Bytes a pular ate os checksums da transformacao usada
			int extra=0;
			
			//Espelha a imagem, caso necessario (pula o byte de filtro de cada linha)
			if (flipHorizontal && ((flags & 1) != 0))
			{
				// The +1 skips each row's filter byte, so only the pixels are swapped. Rows are
				// frameW + 1 bytes apart.
				int pos = pngOff + 1;
				int bound = (frameW / 2) - 1;
				for (int v = frameH - 1; v >= 0; --v, pos += (frameW + 1))
				{
					int low = pos;
					int end = pos + frameW - 1;
					for (int u = bound; u >= 0; --u, --end)
					{
						byte tmp = buffer[low];
						buffer[low++] = buffer[end];
						buffer[end] = tmp;
					}
				}
				// The stored checksums come in the order unflipped, horizontal, vertical, both.
				// extra is the offset of the set that matches the transformation actually applied.
				extra += 8;
			}
			if (flipVertical && ((flags & 2) != 0))
			{
				int j = pngOff + 1;
				int backJ = pngOff + 1 + (frameH - 1) * (frameW + 1);
				int bound2 = (frameH / 2) - 1;
				for (int v = bound2; v >= 0; --v)
				{
					int low = j;
					int end2 = backJ;
					for (int u = frameW - 1; u >= 0; --u)
					{
						byte tmp = buffer[low];
						buffer[low++] = buffer[end2];
						buffer[end2++] = tmp;
					}
					j += frameW + 1;
					backJ -= frameW + 1;
				}
				// 16 selects the "both" set only when the file holds horizontal data. That set
				// exists only when both flags are on.
				extra += (flipHorizontal)?16:8;
			}
			
			//Le o Adler32 e o CRC32 do IDAT da transformacao usada
			off = pngOff + (frameW + 1) * frameH;
			in.skip(extra);
			readBlock(in, buffer, off, 4);
			off += 4;
			readBlock(in, buffer, off, 4);
			off += 4;

			//Pula os checksums restantes
			in.skip(0
			+ ((flipHorizontal)?8:0)
			+ ((flipVertical)?8:0)
			+ ((flipHorizontal && flipVertical)?8:0)
			- extra);
			writeInt(buffer, off, 0);
			off += 4;
			buffer[off++] = 'I';
			buffer[off++] = 'E';
			buffer[off++] = 'N';
			buffer[off++] = 'D';
			// Fixed CRC of an empty IEND chunk.
			writeInt(buffer, off, 0xAE426082);
			off += 4;
			
			//Monta o frame
			frame = Image.createImage(buffer, 0, buffer.length);
		}
		catch (Exception e) {}
		return frame;
	}
	
	/**
	 * Desenha um frame armazenado em tempo de execucao
	 */
	public final void draw(Graphics g, int frame, int x, int y)
	{
		if (frames[frame] != null)
			g.drawImage(frames[frame], x + frameOffsetX[frame], y + frameOffsetY[frame], Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Le um bloco inteiro de uma stream. Caso nao possua a quantidade necessaria, le o maximo
	 * possivel.
	 */
	public static final void readBlock(InputStream input, byte[] buff, int offset, int len)
	{
		try
		{ 
			int ri;
			do
			{
				ri=input.read(buff, offset, len);
				offset+=ri;
				len-=ri;
			}
			while((ri!=-1) && (len>0));
		}
		catch(Exception e){}
	}
	
	/**
	 * Le todo o conteudo de uma stream.
	 */
	public static final void readFully(InputStream input, byte[] buff)
	{
		readBlock(input, buff, 0, buff.length);
	}
	
	
	public static void staticClinitSuperClone(){
		CalraRel.classLoaded("Z");
		sourcePalette = new byte[]{
				-68,70,92,
				-31,70,92,
				-4,94,92,
				-4,-114,-124,
			};
		defaultPalette = new byte[]{
				-16,81,7,
				-11,-128,57,
				-6,-81,108,
				-1,-34,-97,
			};
		altPalette1 = new byte[]{26,81,41,
				 71,121,82,
				 117,-94,124,
				 -93,-53,-90,
				};
		altPalette2 = new byte[]{111,67,103,
				 -118,99,126,
				 -91,-125,-106,
				 -64,-93,-82,
				};
		cacheKeys = new String[0];
		cachedSheets = new Z[0];
		cacheKinds = new int[0];
		flipHorizontal=false;
		flipVertical=false;
	}
	
	public static void staticSuperCleaningRoutine(){
		cacheKeys = null;
		cachedSheets = null;
		cacheKinds = null;
		flipHorizontal=false;
		flipVertical=false;
	}
	
	
}
