/*
 * Buffers drawing items for one PDF page and renders them with iText when the page is flushed.
 * AbreDocumento creates the document, writer, direct content layer and item lists, and it must run
 * before any Adiciona call. Each Adiciona call flips y against the page height and queues an
 * inner-class object. DesenhaPagina draws the queue in a fixed layer order (rectangles, lines,
 * images, barcodes, then text), empties the lists and starts a new page. The inner classes draw
 * through the outer instance's cb and doc.
 */
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;

public class sppdf 
{
	private Document doc;
	private PdfWriter writer;
	private PdfContentByte cb;
	
	/**
	 * These lists are static, so they are shared by every sppdf instance. AbreDocumento replaces
	 * them with new empty lists.
	 */
	private static ArrayList <Linha> linhas;
	private static ArrayList <Retangulo> retangulos;
	private static ArrayList <Texto> textos;
	private static ArrayList <Imagem> imagens;
	private static ArrayList <CodigoBarras> barras;
	/**
	 * Page height in points, used to turn top-down y values into PDF's bottom-up coordinates; it
	 * is 0 until AbreDocumento sets it.
	 */
	public float altura_pagina;
	
	private class Linha
	{
		private float x1;
		private float y1;
		private float x2;
		private float y2;
		private int espessura;
		
		public Linha(float x1,float y1,float x2,float y2,int espessura)
		{
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.espessura = espessura;
		}
		
		public void Desenha()
		{
			// Only the sign of espessura matters. A negative value gives a dash of 3 on and 3 off.
			// Otherwise setLineDash(3) sets an empty dash array, which is a solid line. The width
			// is whatever line width cb currently holds.
			if (espessura<0)
				cb.setLineDash(3, 3, 0);
			else
				cb.setLineDash(3);
			cb.moveTo(x1,y1);
			cb.lineTo(x2,y2);
			cb.stroke();
			// Restores a solid line so that later strokes are not dashed.
			cb.setLineDash(3);
		}
	}
	
	private class Retangulo
	{
		private float x1;
		private float y1;
		private float x2;
		private float y2;
		private int cinza;
		private int borda;

		public Retangulo(float x1,float y1,float x2,float y2,int cinza,int borda)
		{
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.cinza = cinza;
			this.borda = borda;
		}
		
		public void Desenha()
		{
			// Insets every side by 0.7 points. After the flip in AdicionaRetangulo, y1 is the top
			// edge, so y1-0.7 moves it down and y2+0.7 moves the bottom up.
			Rectangle rect = new Rectangle(x1+0.7f,y1-0.7f,x2-0.7f,y2+0.7f);
			if (cinza>0)
				rect.setGrayFill((100-cinza)/100f);
			// Each unit of borda is 0.7 points, so borda 2 gives a 1.4-point line.
			cb.setLineWidth(borda*0.7f);
			rect.setBorderWidth(borda*0.7f);
			rect.setBorderWidthTop(borda*0.7f);
			rect.setBorderWidthLeft(borda*0.7f);
			rect.setBorderWidthRight(borda*0.7f);
			rect.setBorderWidthBottom(borda*0.7f);
			cb.rectangle(rect);
			cb.stroke();
			// Returns cb to 0.7 points, which is the width later lines then inherit.
			cb.setLineWidth(0.7f);
		}
	}

	private class Texto
	{
		private float x;
		private float y;
		private String fonte;
		private String atributos;
		private String texto;
		
		public Texto(float x,float y,String fonte,String atributos,String texto)
		{
			this.x = x;
			this.y = y;
			this.fonte = fonte;
			this.atributos = atributos;
			this.texto = texto;
		}
		
		public void Desenha()
		{
			String siglaFonte = fonte.substring(0, 1);
			int tamanho = Integer.parseInt(fonte.substring(1));
			char atr = atributos.charAt(0);
			
			try 
			{
				BaseFont bf;  
				if (siglaFonte.equals("A"))
				{
					switch (atr)
					{
						case 'N': bf = BaseFont.createFont("Helvetica-Bold", "Cp1252", false); break;
						case 'I': bf = BaseFont.createFont("Helvetica-Oblique", "Cp1252", false); break;
						default: bf = BaseFont.createFont("Helvetica", "Cp1252", false); break;
					}
				}
				else
				{
					switch (atr)
					{
						case 'N': bf = BaseFont.createFont("Courier-Bold", "Cp1252", false); break;
						case 'I': bf = BaseFont.createFont("Courier-Oblique", "Cp1252", false); break;
						default: bf = BaseFont.createFont("Courier", "Cp1252", false); break;
					}
				}
				// The text starts at x,y as its baseline origin, using the Cp1252 encoding; the
				// false argument means no font program is embedded.
				cb.beginText();  
				cb.setFontAndSize(bf, tamanho);
				cb.setTextMatrix(x, y);	
				cb.showText(texto);
				cb.endText();
			} 
			catch (DocumentException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	private class Imagem
	{
		private float x;
		private float y;
		private float largura;
		private float altura;
		private String arquivo;
		
		public Imagem(float x,float y,float largura,float altura,String arquivo)
		{
			this.x = x;
			this.y = y;
			this.largura = largura;
			this.altura = altura;
			this.arquivo = arquivo;
		}
		
		public void Desenha()
		{
			try
			{
				Image img = Image.getInstance(arquivo);
				float w = img.width();
				float h = img.height();
				// When a box is given, w and h shrink in 10% steps until both fit. For example, a
				// 1000x500 image in a 144x144 box takes 19 steps and ends near 135x68.
				if (largura > 0)
				{
					while ((w > largura) || (h > altura))
			        {
			            w *= 0.9f;
			            h *= 0.9f;
			        }
				}
				else
				{
					// Without a box, the pixel size is converted with the same 300 and 72 factors
					// as ps103x2p, so 600 pixels become 144 points.
					w = (w/300)*72;
					h = (h/300)*72;
				}
		        img.scaleAbsolute(w,h);
		        // y is the top edge, so the image's lower-left corner is placed h below it.
		        img.setAbsolutePosition(x,y-h);
		        // An error while loading or adding the image is printed, and only this image is
		        // skipped.
		        doc.add(img);
			} 
			catch (BadElementException e) 
			{
				e.printStackTrace();
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			} 
			catch (DocumentException e) 
			{
				e.printStackTrace();
			}
		}
	}

	private class CodigoBarras
	{
		private float x;
		private float y;
		private float altura;
		private String tipo;
		private String conteudo;
		
		public CodigoBarras(float x,float y,float altura, String tipo, String conteudo)
		{
			this.x = x;
			this.y = y;
			this.altura = altura;
			this.tipo = tipo;
			this.conteudo = conteudo;
		}
		
		public void Desenha()
		{
			try 
			{
				// tipo i25 selects interleaved 2 of 5; any other value falls through to Code 128.
				if (tipo.equals("i25"))
				{
					BarcodeInter25 barcode = new BarcodeInter25();
			        // Wide bars are set to twice the width of narrow bars.
			        barcode.setN(2f);
			        barcode.setCode(conteudo);
			        // altura 2 gives a bar height of 36 points.
			        barcode.setBarHeight(altura*18);
			        Image img = barcode.createImageWithBarcode(cb, Color.BLACK, Color.WHITE);
			        // As with images, y is the top edge and the barcode image hangs below it.
			        img.setAbsolutePosition(x,y-img.height());
			        doc.add(img);
				}
				else
				{
					Barcode128 barcode = new Barcode128();
					barcode.setCodeType(Barcode128.CODE128);
			        barcode.setCode(conteudo);
			        barcode.setBarHeight(altura*18);
			        Image img = barcode.createImageWithBarcode(cb, Color.BLACK, Color.WHITE);
			        img.setAbsolutePosition(x,y-img.height());
			        doc.add(img);
				}
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void AbreDocumento(String arqpdf,String formato)
	{
		try 
		{
			// Only CARTA selects Letter; any other value, including A4, gives A4.
			doc = new Document(formato.equals("CARTA") ? PageSize.LETTER : PageSize.A4);
			writer = PdfWriter.getInstance(doc, new FileOutputStream(arqpdf));
			doc.open();
			// cb is the layer every inner Desenha draws on, and it is taken from the writer after
			// the document is opened.
			cb = writer.getDirectContent();
			linhas = new ArrayList<Linha>(); 
			retangulos = new ArrayList<Retangulo>(); 
			textos = new ArrayList<Texto>(); 
			imagens = new ArrayList<Imagem>();
			barras = new ArrayList<CodigoBarras>();
			
			// A4 is 842 points tall and Letter 792, so a y of 72 points on A4 is stored as 770.
			if (formato.equals("CARTA"))
				altura_pagina = PageSize.LETTER.height();
			else
				altura_pagina = PageSize.A4.height();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (DocumentException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws the queue in a fixed order, so text, drawn last, lies above any fill, image or barcode
	 * from the same page.
	 */
	public void DesenhaPagina()
	{
		// Retangulos.
		Iterator <Retangulo> iretangulo = retangulos.iterator();
		
		while (iretangulo.hasNext())
		{
			Retangulo retangulo = iretangulo.next();
			retangulo.Desenha();
		}
		
		// Linhas.
		Iterator <Linha> ilinha = linhas.iterator();
		
		while (ilinha.hasNext())
		{
			Linha linha = ilinha.next();
			linha.Desenha();
		}

		// Imagens.
		Iterator <Imagem> iimagem = imagens.iterator();
		
		while (iimagem.hasNext())
		{
			Imagem imagem = iimagem.next();
			imagem.Desenha();
		}
		
		// Codigos de barras.
		Iterator <CodigoBarras> icodbar = barras.iterator();
		
		while (icodbar.hasNext())
		{
			CodigoBarras codbar = icodbar.next();
			codbar.Desenha();
		}
		
		// Textos.
		Iterator <Texto> itexto = textos.iterator();
		
		while (itexto.hasNext())
		{
			Texto texto = itexto.next();
			texto.Desenha();
		}

		// Emptying the lists stops these items from being drawn again on the next page.
		linhas.clear();
		retangulos.clear();
		textos.clear();
		imagens.clear();
		barras.clear();
		
		try 
		{
			// Starts the next page; FechaDocumento also passes through here before closing.
			doc.newPage();
		} 
		catch (DocumentException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void FechaDocumento()
	{
		// Desenha o que ficou depois do ultimo salta_pagina.
		DesenhaPagina();
		doc.close();
	}
	
	public void AdicionaLinha(float x1,float y1,float x2,float y2,int espessura)
	{
		// Both y values are flipped; x needs no change because PDF x already runs left to right.
		Linha linha = new Linha(x1,altura_pagina-y1,x2,altura_pagina-y2,espessura);
		linhas.add(linha);
	}

	public void AdicionaRetangulo(float x1,float y1,float x2,float y2,int cinza,int borda)
	{
		Retangulo retang = new Retangulo(x1,altura_pagina-y1,x2,altura_pagina-y2,cinza,borda);
		retangulos.add(retang);
	}

	public void AdicionaTexto(float x,float y,String fonte,String atributos,String texto)
	{
		Texto txt = new Texto(x,altura_pagina-y,fonte,atributos,texto);
		textos.add(txt);
	}

	public void AdicionaImagem(float x,float y,float dx,float dy,String arquivo)
	{
		// Only y is flipped; dx and dy are kept as the fitting box.
		Imagem imagem = new Imagem(x,altura_pagina-y,dx,dy,arquivo);
		imagens.add(imagem);
	}

	public void AdicionaCodigoBarras(float x,float y,float dy,String tipo,String conteudo)
	{
		CodigoBarras codbar = new CodigoBarras(x,altura_pagina-y,dy,tipo,conteudo);
		barras.add(codbar);
	}
}
