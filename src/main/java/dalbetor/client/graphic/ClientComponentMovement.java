package dalbetor.client.graphic;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingConstants;

import lib.graphic.VeSCheckBox;
import lib.graphic.VeSCheckBoxTriState;
import lib.graphic.VeSComponentMovement;
import lib.graphic.VeSLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.lib.graphic.window.ClientGui;

/**
 * Classe específica em JSwing para <BR>
 * posicionar componentes em uma janela.
 */
public class ClientComponentMovement extends VeSComponentMovement
  {
  
  /**
   * Used only for debug traces of the components added and removed.
   */
  protected static final Logger LOGGER = LoggerFactory
	      .getLogger(ClientComponentMovement.class);
  
  //Recebe a largura do container principal informado em ComponentAdd
  int containerWidth = 0;
  
  // larguras fixas para os labels baseadas na largura padrão da janela
  private final static int LABEL_LEFT_WIDTH = 280; // largura fixa para labels esquerdos (tamanho padrão)
  /**
   * Upper bound only: the right label shrinks to the space left of the container, but never below
   * 100.
   */
  private final static int LABEL_RIGHT_WIDTH = 280; // largura fixa para labels direitos (tamanho padrão)
  private final static int MARGIN = 20; // margem das bordas

  /**
   * Added back when a wide component without a right title is resized.
   */
  private final static int MARGIN_RIGTH = 45; //margem para direita
  
/**
 * Construtor de classe.
 * @param ib_dynamic - Define se as dimensões da janela serão definidas dinamicamente com o tamanho dos componentes.
 */
public ClientComponentMovement(boolean ib_dynamic)
  {
  // These replace the base-class spacings: 5 between stacked fields, 5 between a component and its
  // right title, and 20 as the edge margin for the first row and for window growth.
  super   (ib_dynamic);
  in_field_espacamento        = 5;
  in_title_espacamento        = 5;
  in_window_espacamento_bordas= 20;
  }

    /**
     * Adiciona um componente no container, com seus títulos.
     * <BR><BR>
     * Salva cada componente criado para removê-lo posteriormente.
     * 
     * @param ao_container
     *            Container onde o novo componente será inserido.
     * @param ao_gh
     *            Componente a ser inserido.
     * @param an_x
     *            Coordenada x do componente, usada quando o container ainda não tem componentes.
     * @param an_y
     *            Coordenada y do componente. Se for menor que zero (0), o componente é posicionado abaixo do
     *            componente do container contado a partir do fim; se for zero (0), usa a mesma altura do último
     *            componente ou centraliza verticalmente; se for maior que zero (0), usa a coordenada informada.
     * @param as_title
     *            Vetor com os títulos do componente. Posições nulas não são consideradas.
     * @param an_title_position
     *            Conjunto das respectivas posições dos títulos.
     * @return Verdadeiro, caso sucesso; Falso, caso erro.
     */
    @Override
	public boolean ComponentAdd(
			Container ao_container, 
			Component ao_gh,
            int     an_x,
            int     an_y,
            String  as_title             [],
            int     an_title_position    []
            )
    {
        // Read before anything is added, so it is the width the container had on entry.
        containerWidth = ao_container.getWidth();

        // vetor contendo o componente manipulado e seus títulos
        io_components = new Component [1];

        // atualiza o numero de elementos
        in_element_at = ao_container.getComponentCount() - 1;

        // A null component stops here with is_erro set, and nothing is added to the container.
        if (ao_gh == null)
        {
            is_erro = "Component \u00e9 nulo.";
            return(false);
        }

        // pega o componente de interação com o usuário e configura a fonte definida por default
        Component lo_gh = ((DalbeTorTransacaoComponenteManipular)ao_gh).ComponenteUsuarioInteracaoGet()[0];
        // The font goes to the first interaction component, not to ao_gh itself. ao_gh must be a
        // DalbeTorTransacaoComponenteManipular, or the cast throws ClassCastException.
        lo_gh.setFont(ClientGui.fontWindowProcessarComponentTextDefault);

        // Formatação por default: largura padrão de todos os componentes
        // Se o componente for maior que a largura padrão e não tiver label direito,
        // ajusta a largura pela coluna direita
        int componentWidth = ClientGui.dimensionComponentWindowProcessarDefault.width;
        // The width rule applies only when the component is wider than the default and has no
        // second title (array null, shorter than 2, or slot 1 null).
        if (ao_gh.getWidth() > componentWidth && (as_title == null || as_title.length < 2 || as_title[1] == null))
          {
          // The new width is the container width minus the component's current width, plus
          // MARGIN_RIGTH.
          componentWidth = ao_container.getWidth() - ao_gh.getWidth() + MARGIN_RIGTH;
          }
        // Height only grows from the default, never shrinks below it.
        int componentHeight = ClientGui.dimensionComponentWindowProcessarDefault.height;
        // Se o componente for maior que a altura padrão, ajustar a altura.
        if (ao_gh.getHeight() > componentHeight)
          {
          componentHeight = ao_gh.getHeight();
          }
        // Size is set before positioning, so vertical centring and the title heights use the final
        // size.
        ao_gh.setSize(componentWidth, componentHeight);

        // coordenada x fixa
        if (in_element_at < 0)
        {
            // x comes from an_x only while the container is empty. Later components keep the
            // stored in_field_x, so they all share one column.
            in_field_x = an_x;
        }

        // atualiza a coordenada y
        calculateVerticalPosition(ao_container, an_y, ao_gh);

        // An empty title array is treated like null: only the component is added.
        if (as_title != null && as_title.length > 0) {
            return processComponentWithFixedLabels(ao_container, ao_gh, as_title, an_title_position);
        }
        // Sem títulos - apenas adiciona o componente
        return finalizeComponentAddition(ao_container, ao_gh, in_field_x, in_field_y);
    }

    /**
     * Calcula a coordenada y do componente a ser inserido.
     */
    private void calculateVerticalPosition(Container ao_container, int an_y, Component ao_gh)
    {
        // A negative y counts back from the end: -1 is the last component, -2 the one before. With
        // 5 components and -2, index 3 is used, and y becomes its bottom plus 5.
        if (an_y < 0)
        {
            // atualiza a posição y atual baseado no componente indicado na lista
            in_element_at = ao_container.getComponentCount() - (-an_y);
            if (in_element_at < 0)
                in_element_at = 0;
            if (in_element_at >= ao_container.getComponentCount())
                in_element_at = ao_container.getComponentCount() - 1;
            // The first component in an empty container starts at the edge margin (20).
            if (ao_container.getComponentCount() == 0)
            {
                in_field_y = in_window_espacamento_bordas;
            }
            else
            {
                // busca o componente na posição anterior e seta a posição y atual com base nestes dados
                Component lo_last = ao_container.getComponent(in_element_at);
                in_field_y  = lo_last.getY() + lo_last.getHeight() + in_field_espacamento;
            }
        }
        else if (an_y == 0)
        {
            // Zero y reuses the y of the last component, placing the new one on the same row.
            if (ao_container.getComponentCount() > 0 && 
            		in_element_at >= 0 &&
            		in_element_at < ao_container.getComponentCount()) 
            {
                in_field_y = ao_container.getComponent(in_element_at).getY();
            } else {
                // Caso não tenha componentes, centraliza verticalmente
                in_field_y = (ao_container.getHeight() - ao_gh.getHeight()) / 2;
            }
        }
        else
        {
            // A positive y is taken as an absolute coordinate.
            in_field_y = an_y;
        }
    }

    /**
     * Cria e posiciona os títulos do componente e adiciona o componente ao container.
     */
    private boolean processComponentWithFixedLabels(Container ao_container, Component ao_gh, String as_title[],
            int an_title_position[])
    {
        // Slot 0 is reserved for the component and slots 1..n for the titles. Null titles leave
        // null slots.
        io_components = new Component[as_title.length + 1];
        
        // Primeiro, posiciona o componente
        ao_gh.setLocation(in_field_x, in_field_y);
        
        // Calcular o espaço disponível para o label direito
        int componentRightEdge = ao_gh.getX() + ao_gh.getWidth();
        // Both side margins are subtracted from the space to the right of the component.
        int availableRightSpace = ao_container.getWidth() - componentRightEdge - (MARGIN * 2);
        
        // Example: 150 available gives 150, 50 gives 100, 400 gives 280.
        int actualRightLabelWidth = Math.min(LABEL_RIGHT_WIDTH, Math.max(availableRightSpace, 100));
        
        // Para cada título, cria e posiciona
        for (int i = 0; i < as_title.length; i++) {
            // No label is created for a null title, and its slot stays null.
            if (as_title[i] != null) {
                // Cria o label
                VeSLabel ln_title = new VeSLabel(as_title[i]);
                // Define aqui a fonte de acordo com o label 1 e label 2 na mesma janela
                if (i == 0) {
                	//Label Esquerdo
                	ln_title.setFont(ClientGui.fontWindowProcessar1LabelDefault);
                }
                else {
                	//Label Direito
                	ln_title.setFont(ClientGui.fontWindowProcessar2LabelDefault);
                }

                // The label takes the component's height, so centred text lines up with it.
                int titleHeight = ao_gh.getHeight();
                int titleWidth, titleX, titleY;
                // Calcular posição com base na configuração
                switch (an_title_position[i]) {
                    case 8: // esquerda do componente
                        titleWidth = LABEL_LEFT_WIDTH;
                        titleX = MARGIN;
                        titleY = ao_gh.getY();
                        
                        ln_title.setHorizontalAlignment(SwingConstants.LEFT);
                        ln_title.setVerticalAlignment(SwingConstants.CENTER);
                        break;
                    case 11: // direita do componente
                        titleWidth = actualRightLabelWidth;
                        titleX = componentRightEdge + in_title_espacamento;
                        titleY = ao_gh.getY();
                        
                        ln_title.setHorizontalAlignment(SwingConstants.LEFT);
                        ln_title.setVerticalAlignment(SwingConstants.CENTER);
                        break;
                    // Any other position code uses the left column, with centred text.
                    default:
                        // Usar largura fixa padrão mesmo para layout alternativo
                        titleWidth = LABEL_LEFT_WIDTH;
                        titleX = MARGIN;
                        titleY = ao_gh.getY();
                        
                        ln_title.setHorizontalAlignment(SwingConstants.CENTER);
                        ln_title.setVerticalAlignment(SwingConstants.CENTER);
                        break;
                }
                
                ln_title.setSize(titleWidth, titleHeight);
                ln_title.setLocation(titleX, titleY);
                
                // Titles enter the container before the component, so a group ends with its
                // component in container order.
                ao_container.add(ln_title);
                io_components[i + 1] = ln_title;
                
                // Adiciona evento para CheckBox
                addCheckboxEvents(ao_gh, ln_title);
            }
        }
        
        return finalizeComponentAddition(ao_container, ao_gh, in_field_x, in_field_y);
    }

    /**
     * Faz o clique no título alternar o estado do checkbox.
     */
    private void addCheckboxEvents(Component ao_gh, VeSLabel ln_title)
    {
        // Only VeSCheckBox and VeSCheckBoxTriState get a click listener on their titles.
        if (ao_gh instanceof VeSCheckBox) {
            ln_title.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    VeSCheckBox checkBox = (VeSCheckBox)ao_gh;
                    // Clicks on the title are ignored while the checkbox is disabled.
                    if (checkBox.isEnabled()) {
                        checkBox.setSelected(!checkBox.isSelected());
                    }
                }
            });
        } else if (ao_gh instanceof VeSCheckBoxTriState) {
            ln_title.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    VeSCheckBoxTriState checkBox = (VeSCheckBoxTriState)ao_gh;
                    if (checkBox.isEnabled()) {
                        checkBox.setState(checkBox.nextState());
                    }
                }
            });
        }
    }

    /**
     * Posiciona e adiciona o componente ao container, registrando-o para remoção posterior.
     */
    private boolean finalizeComponentAddition(Container ao_container, Component ao_gh, int x, int y)
    {
        // The component is added last, after its titles.
        ao_gh.setLocation(x, y);
        ao_container.add(ao_gh);
        // One array per add is kept; ComponentRemove and getComponents rely on slot 0 being the
        // component.
        io_components[0] = ao_gh;

        // debug
        for (Component ln_component : io_components)
        	LOGGER.debug("Componente adicionado: {}",ln_component);

        // insere o novo contêiner de componentes no vetor
        io_vt_components.add(io_components);

        // verifica se as dimensões da janela serão definidas dinamicamente com o tamanho dos componentes.
        if (ib_dynamic==true)
        {
        	// atualiza as dimensões da janela.
            final int ln_width   = ao_container.getWidth ();
            // The window only grows here. Example: y 300, height 30, margin 20 needs 350.
            final int ln_height  = y + ao_gh.getHeight() + in_window_espacamento_bordas;

            if (ln_height > ao_container.getHeight())
                ao_container.setSize(ln_width, ln_height);
        }

        // Cleared on success, so ComponentRemove reports true afterwards.
        is_erro = null;
        return (true);
    }
    
    /**
     * Remove o último componente inserido.
     * <br/><br/>
     * Remove da janela o componente e os títulos salvos ao criá-lo.
     * @param ao_container Container de onde o componente será removido.
     * @return Verdadeiro caso não haja inconsistência, Falso, ao ocorrer algum erro.
     */
    @Override
	public boolean ComponentRemove(Container ao_container)
	{
	  in_element_at = ao_container.getComponentCount() - 1;
	  
	  // Runs only with at least one component in the container. With zero, nothing is removed.
	  if (in_element_at >= 0)
	    {
	    // Always takes the group from the most recent add.
	    io_components = io_vt_components.lastElement();
	    // debug
	    for(Component ln_component : io_components)
	    	LOGGER.debug("Componente removido: {}",ln_component);
	    
	    // remove todos os componentes da janela
	    Component[] lo_component = io_components;
	    for(int ln_1=0; ln_1 < lo_component.length; ln_1++)
	      {
	      // se o componente for nulo não o remove
	      if (lo_component[ln_1] == null)
	        continue;
	      // Each non-null entry is removed itself, so a null title slot shifts nothing.
	      ao_container.remove(lo_component[ln_1]);
	      }
	    io_vt_components.remove(lo_component); // remove o componente
	    
	    // verifica se as dimensões da janela serão definidas dinamicamente com o tamanho dos componentes.
	    if (ib_dynamic==true)
	      {
	      // atualiza as dimensões da janela.
	      int ln_width   = ao_container.getWidth   ();
	      // The window shrinks so it ends at the removed component's y plus the edge margin.
	      int ln_height  = io_components[0].getY() + in_window_espacamento_bordas;
	      ao_container.setBounds(ao_container.getX(),ao_container.getY(), ln_width, ln_height);
	      }
	    }
	  // The result reflects is_erro as left by earlier calls.
	  return(is_erro==null);
	}

    /**
     * Obtém os componentes inseridos, sem os títulos.
     * @return Componentes inseridos.
     */
    @Override
    public Component[] getComponents()
    {
        // Only slot 0 of each group is returned, in insertion order.
        Component[] lo_components = new Component[io_vt_components.size()];
        for (int i = 0; i < lo_components.length; i++)
            lo_components[i] = io_vt_components.elementAt(i)[0];
        return lo_components;
    }

}
