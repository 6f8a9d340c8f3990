The home fleet is destroyed and the war is won. Thank you, commander!
