/*
 * Runs a tariff request through every child node in order and accepts it only when exactly two
 * children accept it. A request that is already accepted passes through unchanged.
 */
package seltevo.billing.server.tariff;

public class ZoneTariffTreeNode extends DefaultTariffTreeNode
{

    public void processRequest(TariffRequest request)
    {
        if(!request.wasAccepted())
        {
            request.clearHistory();
            request.addHistoryMsg("Зона "+_data+" вошел ");
            TariffTreeNode child=null;int count=0;
            int size=_childs.size();
            int i;
            for(i=0;i<size;i++)
            {
                child=(TariffTreeNode)_childs.get(i);
                // Reset before each child so that each acceptance is counted on its own and not
                // carried over from the previous child.
                request.setNoAccepted();
                child.processRequest(request);
                if(request.wasAccepted())count++;
            }
            // Exactly two, not at least two: three accepting children give count 3 and a rejection
            // with relevance 0.
            if(count==2)
            {
                request.setAccepted();
            }else
            {
                request.setNoAccepted();
                request.setRelevance(0);
            }
            request.addHistoryMsg(" принят: "+request.wasAccepted());
        }
    }

}
