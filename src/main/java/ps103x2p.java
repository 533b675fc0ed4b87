/*
 * Converts an XML page description into a PDF by reading the root element's direct children and
 * passing each one to an sppdf instance held in a static field. main parses the file and makes a
 * first pass to find the page format. It then opens the PDF and makes a second pass that turns
 * linha, retangulo, texto, imagem and codbar elements into buffered drawing calls, flushing a page
 * at each salta_pagina. Each Adiciona method walks its element's child nodes, reads values by node
 * name and converts inch positions to points before calling sppdf.
 */
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ps103x2p
{   
    /**
     * Created in main before any helper runs; every Adiciona method below calls into it, so they
     * depend on main having set it and opened the document.
     */
    private static sppdf pdf;
    
    // Converte posicao vinda do xml (polegadas) para o pdf (pontos).
    private static float PosX(float x)
    {
    	// Scales at 72 points per inch, so 1.5 becomes 108. There is no origin shift here.
    	return (x*72);
    }
    
    private static float PosY(float y)
    {
    	// Uses the same 72 factor as PosX. The result is still measured down from the top edge;
    	// sppdf later subtracts it from the page height.
    	return (y*72);
    }
    
    // Adiciona linha no pdf.
    private static void AdicionaLinha(Node elemento)
    {
    	// Only child elements are read, not XML attributes. Whitespace text nodes are named #text
    	// and match none of the tests, so indentation in the file does no harm.
    	Node atributo = elemento.getFirstChild();
    	
    	float x1 = 0;
    	float x2 = 0;
    	float y1 = 0;
    	float y2 = 0;
    	// A missing child leaves its default. A repeated child overwrites the earlier value, so
    	// the last one wins.
    	int espessura = 1;
    	
    	while (atributo!=null)
    	{
    		// A non-numeric value makes parseFloat or parseInt throw NumberFormatException, which
    		// none of main's catch blocks handle, so it ends the run.
    		if (atributo.getNodeName().equals("x1"))
    			x1 = PosX(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("x2"))
    			x2 = PosX(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("y1"))
    			y1 = PosY(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("y2"))
    			y2 = PosY(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("espessura"))
    			espessura = Integer.parseInt(atributo.getTextContent());
    		atributo = atributo.getNextSibling();
    	}
    		
    	// espessura is passed through unchanged; sppdf uses only its sign to choose a dashed or
    	// solid line.
    	pdf.AdicionaLinha(x1, y1, x2, y2, espessura);
    }
    
    // Adiciona retangulo no pdf.
    private static void AdicionaRetangulo(Node elemento)
    {
    	Node atributo = elemento.getFirstChild();
    	
    	float x1 = 0;
    	float x2 = 0;
    	float y1 = 0;
    	float y2 = 0;
    	// If cinza and borda are absent they stay 0, which in sppdf means no gray fill and a line
    	// width of 0.
    	int cinza = 0;
    	int borda = 0;
    	
    	while (atributo!=null)
    	{
    		if (atributo.getNodeName().equals("x1"))
    			x1 = PosX(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("x2"))
    			x2 = PosX(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("y1"))
    			y1 = PosY(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("y2"))
    			y2 = PosY(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("cinza"))
    			cinza = Integer.parseInt(atributo.getTextContent());
    		else if (atributo.getNodeName().equals("borda"))
    			borda = Integer.parseInt(atributo.getTextContent());
    		atributo = atributo.getNextSibling();
    	}
    	
    	pdf.AdicionaRetangulo(x1, y1, x2, y2, cinza, borda);
    }

    // Adiciona texto no pdf.
    private static void AdicionaTexto(Node elemento)
    {
    	Node atributo = elemento.getFirstChild();
    	
    	float x = 0;
    	float y = 0;
    	// Texto.Desenha in sppdf reads fonte and atrib by character position. fonte needs a family
    	// letter followed by a size, and atrib needs at least one character, so both children are
    	// in effect required.
    	String fonte = "";
    	String atrib = "";
    	String buf = "";
    	
    	while (atributo!=null)
    	{
    		if (atributo.getNodeName().equals("x"))
    			x = PosX(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("y"))
    			y = PosY(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("fonte"))
    			fonte = atributo.getTextContent();
    		else if (atributo.getNodeName().equals("atrib"))
    			atrib = atributo.getTextContent();
    		else if (atributo.getNodeName().equals("buf"))
    			buf = atributo.getTextContent();
    		atributo = atributo.getNextSibling();
    	}
    	
    	pdf.AdicionaTexto(x, y, fonte, atrib, buf);
    }

    // Adiciona imagem no pdf.
    private static void AdicionaImagem(Node elemento)
    {
    	Node atributo = elemento.getFirstChild();

    	float x = 0;
    	float y = 0;
    	float dx = 0;
    	float dy = 0;
    	String arquivo = "";
    	
    	while (atributo!=null)
    	{
    		if (atributo.getNodeName().equals("x"))
    			x = PosX(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("y"))
    			y = PosY(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("dx"))
    			dx = (Float.parseFloat(atributo.getTextContent())/300)*72;
    		else if (atributo.getNodeName().equals("dy"))
    			dy = (Float.parseFloat(atributo.getTextContent())/300)*72;
    		else if (atributo.getNodeName().equals("arquivo"))
    			arquivo = atributo.getTextContent();
    		atributo = atributo.getNextSibling();
    	}
    	
    	pdf.AdicionaImagem(x, y, dx, dy, arquivo);
    }
    
    // Adiciona codigo de barras no pdf.
    private static void AdicionaCodigoBarras(Node elemento)
    {
    	Node atributo = elemento.getFirstChild();

    	float x = 0;
    	float y = 0;
    	float dy = 0;
    	String tipo = "";
    	String conteudo = "";
    	
    	while (atributo!=null)
    	{
    		if (atributo.getNodeName().equals("x"))
    			x = PosX(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("y"))
    			y = PosY(Float.parseFloat(atributo.getTextContent()));
    		else if (atributo.getNodeName().equals("altura"))
    			dy = Float.parseFloat(atributo.getTextContent());
    		else if (atributo.getNodeName().equals("tipo"))
    			tipo = atributo.getTextContent();
    		else if (atributo.getNodeName().equals("conteudo"))
    			conteudo = atributo.getTextContent();
    		atributo = atributo.getNextSibling();
    	}
    	
    	pdf.AdicionaCodigoBarras(x, y, dy, tipo, conteudo);
    }
    
    public static void main(String[] args) 
    {
    	String arqxml = "teste.xml";
    	String arqpdf = "teste.pdf";
    	
    	// Exactly two arguments are required, and they replace the defaults above before anything
    	// is read.
    	if (args.length!=2)
    	{
    		System.out.println("Uso: ps103x2p <arquivo xml> <arquivo pdf>");
    		return;
    	}

    	try
        {
    		arqxml = args[0];
    		arqpdf = args[1];
    		
    		pdf = new sppdf();
    		
    		System.err.println("xml:"+arqxml);
    		System.err.println("pdf:"+arqpdf);
    		
	        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	        // Nao resolve entidades externas nem DTDs externos.
	        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        docBuilderFactory.setExpandEntityReferences(false);
	        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	        // A parse failure raises SAXException and an unreadable file raises IOException. Both
	        // are printed by the catch blocks below, and in that case no PDF is opened.
	        Document doc = docBuilder.parse (new File(arqxml));
	        
	        Node raiz = doc.getDocumentElement();
	        NodeList elementos = raiz.getChildNodes();
	        int n = elementos.getLength();
	        
	        String formato = "A4";
	        
	        // First pass: the format has to be known before AbreDocumento sizes the page. Because
	        // the loop never stops early, the last formato element wins wherever it sits.
	        for (int i=0;i<n;i++)
	        {
	        	Node elemento = elementos.item(i);
	        	
	        	if (elemento.getNodeName().equals("formato"))
	        		formato = elemento.getTextContent();
	        }
	        
	        // This call must come before the second pass, because it creates sppdf's lists and
	        // sets the page height that every Adiciona call subtracts y from.
	        pdf.AbreDocumento(arqpdf,formato);
	        
	        // Second pass, in document order. Items are only buffered until a salta_pagina, so the
	        // drawing order within a page is set by sppdf, not by this order.
	        for (int i=0;i<n;i++)
	        {
	        	Node elemento = elementos.item(i);
	        	
	        	if (elemento.getNodeName().equals("linha"))
	        		AdicionaLinha(elemento);
	        	else if (elemento.getNodeName().equals("retangulo"))
	        		AdicionaRetangulo(elemento);
	        	else if (elemento.getNodeName().equals("texto"))
	        		AdicionaTexto(elemento);
	        	else if (elemento.getNodeName().equals("imagem"))
	        		AdicionaImagem(elemento);
	        	else	if (elemento.getNodeName().equals("codbar"))
	        		AdicionaCodigoBarras(elemento);
	        	else if (elemento.getNodeName().equals("salta_pagina"))
	        		pdf.DesenhaPagina();
	        }
	        
	        // Draws whatever follows the last salta_pagina and closes the file. This is not
	        // reached if an exception is thrown earlier.
	        pdf.FechaDocumento();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
    }
}
